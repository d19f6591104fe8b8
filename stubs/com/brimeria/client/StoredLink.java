/* Stand-in for the content server: a binding of one item under another. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ViewKey;

class StoredLink implements ILink {
    final StoredItem parent;
    final StoredItem child;

    StoredLink(StoredItem parent, StoredItem child) {
        this.parent = parent;
        this.child = child;
    }

    public IItem getParentItem() {
        return parent;
    }

    public IItem getChildItem() {
        return child;
    }

    public ViewKey getViewKey() {
        StoredView view = child.bindingView("item:" + parent.key.getIntKey());
        return view == null ? null : view.getKey();
    }

    public int getLinkTypeId() {
        return child.bindings.indexOf("item:" + parent.key.getIntKey()) == 0 ? 0 : 1;
    }
}
