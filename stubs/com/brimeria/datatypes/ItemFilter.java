/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.io.Serializable;
import java.util.HashMap;

/** What an item list shows: a type, author and status (null: any) and further fields. */
public class ItemFilter implements Serializable {
    private String type;
    private String author;
    private String status;
    private final HashMap fields = new HashMap();

    public void setType(String type) {
        this.type = type;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public HashMap getFields() {
        return fields;
    }

    public String getType() {
        return type;
    }

    public String getAuthor() {
        return author;
    }

    public String getStatus() {
        return status;
    }
}
