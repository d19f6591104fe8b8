/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.io.Serializable;

/** One value an index allows. */
public class ValidIndexValue implements Serializable {
    public final ValidIndexValueKey validIndexValueKey;
    public final String value;

    public ValidIndexValue(ValidIndexValueKey validIndexValueKey, String value) {
        this.validIndexValueKey = validIndexValueKey;
        this.value = value;
    }
}
