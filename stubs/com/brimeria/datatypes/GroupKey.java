/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class GroupKey extends DataKey {
    public GroupKey(int key) {
        super(key);
    }
}
