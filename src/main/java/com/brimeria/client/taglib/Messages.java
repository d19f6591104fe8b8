package com.brimeria.client.taglib;

import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Keeps the message bundle per locale and hands out formats for its messages.
 */
public abstract class Messages
{
    /**
     * The default bundle follows the JVM default locale, unlike MessageMap, which uses US.
     */
    private static final Map                  MESSAGES_MAP;
    private static final ResourceBundle       DEFAULT_MESSAGES;
    private static final Format               emptyFormat;

    /**
     * Runs on first use. If no bundle named after this class can be found, class initialization
     * fails.
     */
    static
    {
        // Initialize JSP Messages
        Locale defaultLocale = Locale.getDefault();
        DEFAULT_MESSAGES = getBundle(defaultLocale);
        MESSAGES_MAP     = new HashMap(12);
        put (defaultLocale, DEFAULT_MESSAGES);
        emptyFormat = new TrivialFormat("");
    }

    private static ResourceBundle getBundle(Locale locale)
    {
        return(ResourceBundle.getBundle(Messages.class.getName(), locale, Messages.class.getClassLoader()));
    }

    private static synchronized void put (Locale locale, ResourceBundle messages)
    {
        MESSAGES_MAP.put (locale, messages);
    }

    private static synchronized ResourceBundle get(Locale locale)
    {
        ResourceBundle messages = (ResourceBundle)MESSAGES_MAP.get(locale);
        return(messages == null ? create(locale) : messages);
    }

    /**
     * An existing entry was not found for this locale. Create one, falling back
     * to the default bundle when none exists for the locale.
     */
    public static ResourceBundle create(Locale locale)
    {
        ResourceBundle messages;
        try
        {
            messages = getBundle(locale);
        }
        catch(MissingResourceException exc)
        {
            messages = DEFAULT_MESSAGES;
        }
        put (locale, messages);

        return(messages);
    }

    /**
     * Get the message which may be formatted according to the {@link java.text.MessageFormat}
     * rules. A missing message yields the key itself.
     */
    public static Format getMessage(String key, Locale locale)
    {
        if (key == null)
        {
            return(emptyFormat);
        }
        ResourceBundle messages = get(locale);
        String value;
        try
        {
            value =  messages.getString(key);
        }
        catch(MissingResourceException exc)
        {
            return(new TrivialFormat(key));
        }
        if (value.indexOf('\'') == -1 && value.indexOf('{') == -1)
        {
            return(new TrivialFormat(value));
        }
        // A new MessageFormat per call. It formats numbers and dates in the JVM default locale,
        // not the requested one.
        return(new MessageFormat(value));
    }

    /**
     * Keep this a non-instantiatable utility class
     */
    private Messages()
    {
    }

    /**
     * This class represents a (trivial) <code>Format</code> object,
     * which formats the characters exactly as specified within its
     * pattern.
     */
    private static class TrivialFormat extends Format
    {
        private final String m_pattern;

        public TrivialFormat(String pattern)
        {
            super();
            m_pattern = pattern;
        }

        /**
         * Returns the pattern as is.
         */
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
        {
            // Format.format(Object) always passes a fresh buffer, so null only comes from direct
            // calls.
            if (toAppendTo == null)
            {
                toAppendTo = new StringBuffer(m_pattern);
            }
            else
            {
                toAppendTo.append(m_pattern);
            }
            return(toAppendTo);
        }

        /**
         * This <code>Format</code> does not support parsing; it always returns <code>null</code>.
         */
        public Object parseObject(String source, ParsePosition status)
        {
            return(null);
        }
    }
}
