/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

/** The items bound under a host or an item. */
public class ItemTree {
    private final IItem[] childItems;

    ItemTree(IItem[] childItems) {
        this.childItems = childItems;
    }

    public IItem[] getChildItems() {
        return childItems;
    }

    /** The items bound under the child (one of this tree's items). */
    public ItemTree getSubTree(IItem child) {
        return ((StoredItem) child).getStructure(-1, false);
    }
}
