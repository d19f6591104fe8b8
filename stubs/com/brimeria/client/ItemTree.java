/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import java.util.HashMap;
import java.util.Map;

/** The items bound under a host or an item. */
public class ItemTree {
    private final IItem rootItem;
    private final IItem[] childItems;
    private final ItemTree parentTree;
    private final int level;
    private final Map<IItem, ItemTree> subTrees = new HashMap<IItem, ItemTree>();

    /** The tree of rootItem's children, below parentTree (null: the top, level 0). */
    ItemTree(IItem rootItem, IItem[] childItems, ItemTree parentTree) {
        this.rootItem = rootItem;
        this.childItems = childItems;
        this.parentTree = parentTree;
        this.level = parentTree == null ? 0 : parentTree.level + 1;
        if (parentTree != null)
            parentTree.subTrees.put(rootItem, this);
    }

    public IItem[] getChildItems() {
        return childItems;
    }

    public IItem getRootItem() {
        return rootItem;
    }

    /** The tree one level up; null at the top. */
    public ItemTree getParentTree() {
        return parentTree;
    }

    public int getLevel() {
        return level;
    }

    /** The tree below one of the child items (it is built with this one); null for any other item. */
    public ItemTree getSubTree(IItem child) {
        return subTrees.get(child);
    }
}
