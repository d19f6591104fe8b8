/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class IndexKey extends DataKey {
    public IndexKey(int key) {
        super(key);
    }
}
