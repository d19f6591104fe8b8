/* Stand-in for the content server: a branch of the site's tree. Not the real product. */
package com.brimeria.client;

import com.brimeria.general.ResourceException;

/** A branch: an item at its level, or a host (level 0 of a site tree) whose item is null. */
class StoredStructure implements IStructure {
    private final StoredHost host;
    private final StoredItem item;
    private final int level;

    StoredStructure(StoredItem item, int level) {
        this(null, item, level);
    }

    StoredStructure(StoredHost host, StoredItem item, int level) {
        this.host = host;
        this.item = item;
        this.level = level;
    }

    public IItem getItem() {
        return item;
    }

    public IHost getHost() throws ResourceException {
        return item == null ? host : item.getHost();
    }

    public String getName() {
        return item == null ? host.getName() : item.fullName;
    }

    public String getUrl() throws ResourceException {
        return item == null ? "//" + host.getName() + "/" : item.getUrl();
    }

    public int getLevel() {
        return level;
    }
}
