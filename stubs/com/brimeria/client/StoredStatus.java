/* Stand-in for the content server: a workflow status record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.StatusKey;

/** A workflow status; site is the site it was given to (null: none, see StoredSite.getStatuses). */
public class StoredStatus implements IStatus {
    final StatusKey key;
    final String name;
    final StoredSite site;
    /** Whether an item at this status takes a sign-off date. */
    boolean signOffDate;

    StoredStatus(int id, String name, StoredSite site) {
        this.key = new StatusKey(id);
        this.name = name;
        this.site = site;
    }

    public String getName() {
        return name;
    }

    public StatusKey getKey() {
        return key;
    }
}
