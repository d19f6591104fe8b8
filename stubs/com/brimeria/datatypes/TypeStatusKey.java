/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class TypeStatusKey extends DataKey {
    public TypeStatusKey(int key) {
        super(key);
    }
}
