/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.io.Serializable;

public class ViewData implements Serializable {
    private final ViewKey key;
    private final String name;

    public ViewData(ViewKey key, String name) {
        this.key = key;
        this.name = name;
    }

    public ViewKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object other) {
        return other instanceof ViewData && key.equals(((ViewData) other).key);
    }

    public int hashCode() {
        return key.hashCode();
    }
}
