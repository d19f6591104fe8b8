package com.brimeria.client.taglib;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class will get the start and end defaults for a particular part of a tag
 *
 */
abstract class Defaults
{
    /**
     * The properties file which holds the default start and
     * end for this tag.
     */
    private static final ResourceBundle DEFAULTS
            = ResourceBundle.getBundle(Defaults.class.getName(),
                                       Locale.US,
                                       Defaults.class.getClassLoader());

    /**
     * Now a set of convenience functions for retrieving various
     * default properties of associated part types.
     */
    public static String getDefaultEnvelopeStart(String tagName)
    {
        // For tag "x" this reads "x.start".
        return getPart(tagName, "start");
    }

    public static String getDefaultEnvelopeEnd(String tagName)
    {
        return getPart(tagName, "end");
    }

    public static String getDefaultBodyStart(String tagName)
    {
        // For tag "x" this reads "x.body.start".
        return getPart(tagName, "body.start");
    }

    public static String getDefaultBodyEnd(String tagName)
    {
        return getPart(tagName, "body.end");
    }

    public static String getDefaultBody(String tagName)
    {
        return getString(tagName);
    }

    public static String getPart(String tagType, String part)
    {
        // tagType "x" and part "y" read the key "x.y".
        return getString(tagType + "." + part);
    }

    /**
     * Returns the requested string from the defaults file
     * @param theKey the requested string tag
     * @return the string held at the key or the empty string if it can't be
     * found
     */
    private static String getString(final String theKey)
    {
        try
        {
            // Null and missing keys both give an empty string, so callers never receive null from
            // here.
            return theKey == null ? "" : DEFAULTS.getString(theKey);
        }
        catch (MissingResourceException exc)
        {
            return "";
        }
    }

    /**
     * This is a simple utility class; private constructor such that it cannot be instantiated.
     */
    private Defaults()
    {
        // do nothing
    }
}
