/* Stand-in for the content server: an attach point of a type. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.ResourceException;

class StoredAttachPoint implements IAttachPoint {
    private final Content content;
    private final ItemKey item;
    boolean mandatory;
    boolean primary;
    ViewKey view;

    StoredAttachPoint(Content content, int item) {
        this.content = content;
        this.item = new ItemKey(item);
    }

    public ItemKey getItemKey() {
        return item;
    }

    public IItem getItem() throws ResourceException {
        StoredItem found = content.items.get(Integer.valueOf(item.getIntKey()));
        if (found == null)
            throw new ResourceException("No item " + item);
        return found;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isPrimary() {
        return primary;
    }

    public ViewKey getViewKey() {
        return view;
    }
}
