/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.GroupKey;

/** A group of users on a site; users name their groups by id. */
final class StoredGroup implements IGroup {
    final int id;
    final String name;
    final StoredSite site;

    StoredGroup(int id, String name, StoredSite site) {
        this.id = id;
        this.name = name;
        this.site = site;
    }

    public GroupKey getKey() {
        return new GroupKey(id);
    }

    public String getName() {
        return name;
    }
}
