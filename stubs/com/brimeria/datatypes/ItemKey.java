/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class ItemKey extends DataKey {
    public ItemKey(int key) {
        super(key);
    }
}
