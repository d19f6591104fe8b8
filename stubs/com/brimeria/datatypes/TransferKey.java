/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public class TransferKey extends DataKey {
    public TransferKey(int key) {
        super(key);
    }
}
