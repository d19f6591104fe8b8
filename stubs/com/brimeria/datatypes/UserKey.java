/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class UserKey extends DataKey {
    public UserKey(int key) {
        super(key);
    }
}
