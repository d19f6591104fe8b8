/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.io.Serializable;

/** A resource that an asset transfer carries. */
public class TransferResource implements Serializable {
    private final int id;
    private final String name;

    public TransferResource(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
