/* Stand-in for the content server: a view record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ViewKey;

public class StoredView implements IView {
    private final ViewKey key;
    private final String name;

    StoredView(int id, String name) {
        this.key = new ViewKey(id);
        this.name = name;
    }

    public ViewKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
