/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.io.Serializable;

/** One value an index allows; values are equal by key. */
public class ValidIndexValue implements Serializable {
    public final ValidIndexValueKey validIndexValueKey;
    public final String validValue;
    /** Whether the value is chosen for an item that has no value of the index yet. */
    public final boolean defaultValue;

    public ValidIndexValue(ValidIndexValueKey key, String value, boolean defaultValue) {
        this.validIndexValueKey = key;
        this.validValue = value;
        this.defaultValue = defaultValue;
    }

    public boolean equals(Object other) {
        return other instanceof ValidIndexValue && ((ValidIndexValue) other).validIndexValueKey.equals(validIndexValueKey);
    }

    public int hashCode() {
        return validIndexValueKey.hashCode();
    }
}
