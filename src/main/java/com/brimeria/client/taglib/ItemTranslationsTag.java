package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.client.IType;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the implementation for the <code>&lt;itemTranslations&gt;</code>
 * JSP tag.
 * <p>
 * The itemTranslations tag retrieves and sets the translations of an item.
 * If a locale is set, only the translations in that locale are returned.
 *
 * @see com.brimeria.client.taglib.AbstractItemChildTag
 */

public class ItemTranslationsTag
    extends AbstractItemChildTag
{
    private static final String TAG_NAME = "itemTranslations";
    private static final String CHILD_TAG_NAME = "itemTranslationsEntry";
    private static final String ITEM_TRANSLATIONS_FILTER_NAME =
        "itemtranslations_typefilter_variablename";
    private static final String FORM_KEY_PREFIX = "item_translationtype_";

    /**
     * An empty locale means all translations are returned. setLocale must not be given null,
     * because getCurrentChildren calls equals on this field.
     */
    private String locale = "";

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
     * Gets the name of the child tag for this parent tag.
     *
     * @return The name of the child tag associated with this parent tag.
     */
    String getChildTagName()
    {
        return CHILD_TAG_NAME;
    }

    /**
     * Gets the identifier for the type filter.
     *
     * @return The type of filter to use when determining the relationship type
     * display.
     */
    String getTypeFilterFormKey()
    {
        return ITEM_TRANSLATIONS_FILTER_NAME;
    }

    /**
     * Gets the prefix to use when creating the Form key.
     *
     * @return The prefix to use.
     */
    String getFormKeyPrefix()
    {
        return FORM_KEY_PREFIX;
    }

    /**
     * Gets the locale associated with this tag.
     *
     * @return The locale.
     */
    public String getLocale()
    {
        return locale;
    }

    /**
     * Sets the locale associated with this tag.
     *
     * @param theLocale The locale name to set.
     */
    public void setLocale(String theLocale)
    {
        locale = theLocale;
    }

    /**
     * Gets the current translations of this item.
     *
     * @return The current translations of this item.
     * @throws AuthorizationException  Thrown if the item is inaccessible.
     * @throws ResourceException  Thrown if the item cannot be processed.
     */
    ILink[] getCurrentChildren()
        throws AuthorizationException, ResourceException
    {
        // With no locale filter, the item's own translation array is returned directly.
        if (locale.equals(""))
        {
            return getTargetItem().getTranslations();
        }

        List links = new ArrayList();

        // getTranslations is called again on each pass. Locale names are compared exactly,
        // including case; for example, "fr" keeps only translations whose child locale name is
        // "fr".
        for (int i = 0; i < getTargetItem().getTranslations().length; i++)
        {
            if (getTargetItem().
                getTranslations()[i].getChildItem().getLocale()
                    .getName().equals(locale))
            {
                links.add(getTargetItem().getTranslations()[i]);
            }

        }
        // If nothing matches, the result is an empty array, not null.
        return createList(links);
    }

    /**
     * Creates an array of links from the given item list.
     *
     * @param theItemList  The list to transform.
     */
    private ILink[] createList(List theItemList)
    {
        int count = theItemList.size();
        ILink[] links = new ILink[count];

        for (int i = 0; i < count; i++)
            links[i] = (ILink)theItemList.get(i);

        return links;
    }

    /**
     * Removes the specified child object.
     *
     * @param child  The child object to remove.
     */
    void removeChild(IItem child)
        throws AuthorizationException, ResourceException, LockException
    {
        getTargetItem().removeTranslation(child);
    }

    /**
     * Adds the specified child object.
     *
     * @param child  The child object to add.
     */
    void addChild(IItem child)
        throws AuthorizationException, ResourceException, LockException
    {
        getTargetItem().addTranslation(child);
    }

    /**
     * Gets the types of child objects to add.
     *
     * @return The types of items to add.
     * @throws AuthorizationException  Thrown if there are authorization
     * related issue associated with the item.
     * @throws ResourceException  Thrown if the item cannot be accessed.
     */
    IType[] getChildTypes()
        throws AuthorizationException, ResourceException
    {
        // Child types are whatever the target item reports as attachable.
        return getTargetItem().getAttachableTypes();
    }
}
