/* Stand-in for the content server: a binding of one item under another. Not the real product. */
package com.brimeria.client;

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
}
