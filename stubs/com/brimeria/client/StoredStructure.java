/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import java.util.List;

/** A node of a site tree: a host at level 0, or an item at its depth below the host or branch. */
final class StoredStructure implements IStructure {
    private final IHost host;
    private final StoredItem item;
    private final int level;

    StoredStructure(IHost host, StoredItem item, int level) {
        this.host = host;
        this.item = item;
        this.level = level;
    }

    /** Adds the items bound under the binding, each followed by its own, down to depth levels (null: all). */
    static void addBelow(Content content, IHost host, String binding, int level, Integer depth, List<IStructure> tree) {
        if (depth != null && level > depth.intValue())
            return;
        for (IItem child : content.boundUnder(binding)) {
            tree.add(new StoredStructure(host, (StoredItem) child, level));
            addBelow(content, host, "item:" + child.getKey().getIntKey(), level + 1, depth, tree);
        }
    }

    public IItem getItem() {
        return item;
    }

    public IHost getHost() {
        return host;
    }

    public int getLevel() {
        return level;
    }

    public String getName() throws AuthorizationException, ResourceException {
        return item == null ? host.getName() : item.getFullName();
    }
}
