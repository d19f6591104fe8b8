/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class ViewKey extends DataKey {
    public ViewKey(int key) {
        super(key);
    }
}
