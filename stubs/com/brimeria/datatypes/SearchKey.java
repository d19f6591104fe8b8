/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class SearchKey extends DataKey {
    public SearchKey(int key) {
        super(key);
    }
}
