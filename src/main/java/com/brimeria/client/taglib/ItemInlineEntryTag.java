/*
 * Binds the itemInlineEntry tag name to the shared item-child entry behaviour, with ItemInlinesTag
 * as its parent class.
 */
package com.brimeria.client.taglib;

/**
 * This is TAG itemInlineEntry<br>
 * 
 */

public class ItemInlineEntryTag extends AbstractItemChildEntryTag {
    private static final String TAG_NAME = "itemInlineEntry";

    @Override
    String getTagName() {
        return TAG_NAME;
    }

    @Override
    Class getParentClass() {
        return ItemInlinesTag.class;
    }
}
