package com.brimeria.client.taglib;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Keeps the resource bundle of a resource class per locale.
 */
final class MessageMap
{
    private final Class                       m_resourceClass;
    private final Map                         m_messagesMap;
    private final ResourceBundle              m_defaultBundle;

    private static final String               EMPTY_MESSAGE = "";

    /**
     * Loads the US bundle eagerly. If no bundle exists for the class at all, getBundle throws and
     * construction fails.
     */
    public MessageMap(Class resourceClass)
    {
        super();
        m_resourceClass = resourceClass;

        Locale defaultLocale = Locale.US;
        m_defaultBundle = getBundle(defaultLocale);
        m_messagesMap = new HashMap(12);
        put (defaultLocale, m_defaultBundle);
    }

    private ResourceBundle getBundle(Locale locale)
    {
        return(ResourceBundle.getBundle(m_resourceClass.getName(), locale, m_resourceClass.getClassLoader()));
    }

    private void put (Locale locale, ResourceBundle messages)
    {
        m_messagesMap.put (locale, messages);
    }

    private ResourceBundle get(Locale locale)
    {
        ResourceBundle messages = (ResourceBundle)m_messagesMap.get(locale);
        return(messages == null ? create(locale) : messages);
    }

    /**
     * An existing entry was not found for this locale. Create one, falling back
     * to the default bundle when none exists for the locale.
     */
    private ResourceBundle create(Locale locale)
    {
        ResourceBundle messages;
        try
        {
            messages = getBundle(locale);
        }
        catch(MissingResourceException exc)
        {
            messages = m_defaultBundle;
        }
        put (locale, messages);

        return messages;
    }

    /**
     * Get the message associated with the key within the bundle for this locale.
     */
    public String getMessage(final String key, Locale locale)
    {
        if (key == null)
        {
            return(EMPTY_MESSAGE);
        }
        ResourceBundle messages = get(locale);
        try
        {
            return(messages.getString(key));
        }
        catch(MissingResourceException exc)
        {
            return(EMPTY_MESSAGE);
        }
    }
}
