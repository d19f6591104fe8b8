/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class LocaleKey extends DataKey {
    public LocaleKey(int key) {
        super(key);
    }
}
