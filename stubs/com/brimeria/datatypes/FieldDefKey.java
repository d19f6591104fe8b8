/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class FieldDefKey extends DataKey {
    public FieldDefKey(int key) {
        super(key);
    }
}
