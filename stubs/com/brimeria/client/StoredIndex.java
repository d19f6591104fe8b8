/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.IndexKey;
import com.brimeria.datatypes.ValidIndexValue;
import java.util.ArrayList;
import java.util.List;

/** An index with the values items can be filed under. */
final class StoredIndex implements IIndex {
    final IndexKey key;
    final String name;
    final boolean multiple;
    final List<ValidIndexValue> values = new ArrayList<ValidIndexValue>();

    StoredIndex(int id, String name, boolean multiple) {
        this.key = new IndexKey(id);
        this.name = name;
        this.multiple = multiple;
    }

    public IndexKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ValidIndexValue[] getValues() {
        return values.toArray(new ValidIndexValue[values.size()]);
    }

    public boolean allowsMultiSelect() {
        return multiple;
    }

    /** The allowed value with the text; null if there is none. */
    ValidIndexValue find(String text) {
        for (ValidIndexValue value : values)
            if (value.validValue.equals(text))
                return value;
        return null;
    }

    /** The allowed value with the id. */
    ValidIndexValue value(int id) {
        for (ValidIndexValue value : values)
            if (value.validIndexValueKey.getIntKey() == id)
                return value;
        throw new IllegalArgumentException("index " + key + " has no value " + id);
    }
}
