/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.IndexKey;
import com.brimeria.datatypes.ValidIndexValue;
import java.util.ArrayList;
import java.util.List;

/** An index of a site with the values items can be filed under. */
final class StoredIndex implements IIndex {
    final int id;
    final String name;
    final StoredSite site;
    final List<ValidIndexValue> values = new ArrayList<ValidIndexValue>();

    StoredIndex(int id, String name, StoredSite site) {
        this.id = id;
        this.name = name;
        this.site = site;
    }

    public IndexKey getKey() {
        return new IndexKey(id);
    }

    public ValidIndexValue[] getValues() {
        return values.toArray(new ValidIndexValue[values.size()]);
    }
}
