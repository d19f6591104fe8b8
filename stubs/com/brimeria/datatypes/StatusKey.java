/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class StatusKey extends DataKey {
    public StatusKey(int key) {
        super(key);
    }
}
