package com.brimeria.client.taglib;

/**
 * This class provides the implementation for the
 * <code>&lt;itemTranslationsEntry&gt;</code>JSP tag.
 *
 * @see com.brimeria.client.taglib.AbstractItemChildEntryTag
 */

public class ItemTranslationsEntryTag
    extends AbstractItemChildEntryTag
{
    /**
     * Must equal the child tag name that ItemTranslationsTag returns from getChildTagName.
     */
    private static final String TAG_NAME = "itemTranslationsEntry";

    /**
     * Gets the name of this tag.
     *
     * @return The name of this tag.
     */
    String getTagName()
    {
        return TAG_NAME;
    }

    /**
     * Determines the class object for the acceptable parent tag implementations.
     * The <code>itemTranslationsEntry</code> tag is a child of the
     * <code>itemTranslations</code> tag.
     *
     * @return The class object for the <code>itemTranslations</code> tag.
     */
    Class getParentClass()
    {
        // The parent is identified by this class object.
        return ItemTranslationsTag.class;
    }
}
