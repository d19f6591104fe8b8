/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.StatusKey;

/** A workflow status that items of a site can be in. */
final class StoredStatus implements IStatus {
    final int id;
    final String name;
    final StoredSite site;

    StoredStatus(int id, String name, StoredSite site) {
        this.id = id;
        this.name = name;
        this.site = site;
    }

    public String getName() {
        return name;
    }

    public StatusKey getKey() {
        return new StatusKey(id);
    }
}
