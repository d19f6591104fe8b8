/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class HostKey extends DataKey {
    public HostKey(int key) {
        super(key);
    }
}
