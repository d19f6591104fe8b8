/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class SiteKey extends DataKey {
    public SiteKey(int key) {
        super(key);
    }
}
