/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class ValidIndexValueKey extends DataKey {
    public ValidIndexValueKey(int key) {
        super(key);
    }
}
