/* Stand-in for the content server: a branch of the site's tree. Not the real product. */
package com.brimeria.client;

import com.brimeria.general.ResourceException;

class StoredStructure implements IStructure {
    private final StoredItem item;
    private final int level;

    StoredStructure(StoredItem item, int level) {
        this.item = item;
        this.level = level;
    }

    public IItem getItem() {
        return item;
    }

    public IHost getHost() throws ResourceException {
        return item.getHost();
    }

    public String getName() {
        return item.fullName;
    }

    public String getUrl() throws ResourceException {
        return item.getUrl();
    }

    public int getLevel() {
        return level;
    }
}
