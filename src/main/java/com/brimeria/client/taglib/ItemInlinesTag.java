/*
 * Gives the shared item-child tag behaviour its inline specifics: the tag and child tag names, the
 * request parameter key for the type filter, and the form key prefix. It also supplies the calls
 * that read and change the inline children of the target item, each reaching that item through
 * getTargetItem.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.client.IType;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

/**
 * This is TAG itemInlines<br>
 * 
 */

public class ItemInlinesTag extends AbstractItemChildTag {

    private static final String TAG_NAME = "itemInlines";
    private static final String CHILD_TAG_NAME = "itemInlineEntry";
    private static final String ITEM_INLINE_FILTER_NAME = "iteminlines_typefilter_variablename";
    private static final String FORM_KEY_PREFIX = "item_inlinetype_";
    
    /* (non-Javadoc)
     * @see com.brimeria.client.taglib.AbstractItemChildTag#getTagName()
     */
    @Override
    String getTagName() {
        return TAG_NAME;
    }

    @Override
    String getChildTagName() {
        return CHILD_TAG_NAME;
    }

    @Override
    String getTypeFilterFormKey() {
        return ITEM_INLINE_FILTER_NAME;
    }

    @Override
    String getFormKeyPrefix() {
        return FORM_KEY_PREFIX;
    }

    /**
     * Allowed child types are read from the target item's type rather than from the item itself.
     */
    @Override
    IType[] getChildTypes() throws AuthorizationException, ResourceException {
        return getTargetItem().getType().getInlineTypes();
    }

    /**
     * Existing inlines are returned as links, not as items.
     */
    @Override
    ILink[] getCurrentChildren() throws AuthorizationException, ResourceException {
        return getTargetItem().getInlines();    
    }

    /**
     * Removal and addition act directly on the target item and can fail with a LockException as
     * well as with authorization or resource errors.
     */
    @Override
    void removeChild(IItem child) throws AuthorizationException, ResourceException, LockException {
        getTargetItem().removeInlineItem(child);
    }

    @Override
    void addChild(IItem child) throws AuthorizationException, ResourceException, LockException {
        getTargetItem().addInlineItem(child);
    }
}
