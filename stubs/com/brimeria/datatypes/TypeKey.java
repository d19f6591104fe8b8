/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class TypeKey extends DataKey {
    public TypeKey(int key) {
        super(key);
    }
}
