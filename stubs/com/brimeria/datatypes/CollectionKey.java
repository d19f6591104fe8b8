/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class CollectionKey extends DataKey {
    public CollectionKey(int key) {
        super(key);
    }
}
