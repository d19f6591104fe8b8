/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.io.Serializable;

/** The system id of a record on the content server; keys of one kind are equal by id. */
public abstract class DataKey implements IDataKey, Serializable {
    public final int key;

    protected DataKey(int key) {
        this.key = key;
    }

    public int getIntKey() {
        return key;
    }

    public String getKey() {
        return Integer.toString(key);
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((DataKey) other).key == key;
    }

    public int hashCode() {
        return getClass().hashCode() * 31 + key;
    }

    public String toString() {
        return Integer.toString(key);
    }
}
