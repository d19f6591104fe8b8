/* Stand-in for the content server: a collection record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.CollectionKey;

public class StoredCollection implements ICollection {
    final CollectionKey key;
    final String name;
    final StoredSite site;

    StoredCollection(int id, String name, StoredSite site) {
        this.key = new CollectionKey(id);
        this.name = name;
        this.site = site;
    }

    public CollectionKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ISite getSite() {
        return site;
    }
}
