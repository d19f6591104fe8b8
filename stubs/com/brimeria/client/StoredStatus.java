/* Stand-in for the content server: a workflow status record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.StatusKey;

public class StoredStatus implements IStatus {
    final StatusKey key;
    final String name;

    StoredStatus(int id, String name) {
        this.key = new StatusKey(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
