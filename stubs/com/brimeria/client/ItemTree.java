/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import java.util.HashMap;
import java.util.Map;

/** The items bound under a host or an item. */
public class ItemTree {
    private final IItem[] childItems;

    ItemTree(IItem[] childItems) {
        this.childItems = childItems;
    }

    public IItem[] getChildItems() {
        return childItems;
    }

    private IItem rootItem;
    private ItemTree parentTree;
    private int level;
    private final Map<IItem, ItemTree> subTrees = new HashMap<IItem, ItemTree>();

    /** The tree of rootItem's children, below parentTree (null: the top, level 0). */
    ItemTree(IItem rootItem, IItem[] childItems, ItemTree parentTree) {
        this(childItems);
        this.rootItem = rootItem;
        this.parentTree = parentTree;
        this.level = parentTree == null ? 0 : parentTree.level + 1;
        if (parentTree != null)
            parentTree.subTrees.put(rootItem, this);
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
