/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.io.Serializable;
import java.util.Date;

/** One saved version of an item, as its history lists it. */
public class ItemVersionData implements Serializable {
    private final int version;
    private final int revision;
    private final String authorName;
    private final Date lastUpdateDate;
    private final String auditDescription;

    public ItemVersionData(int version, int revision, String authorName, Date lastUpdateDate, String auditDescription) {
        this.version = version;
        this.revision = revision;
        this.authorName = authorName;
        this.lastUpdateDate = lastUpdateDate;
        this.auditDescription = auditDescription;
    }

    public int getVersion() {
        return version;
    }

    public int getRevision() {
        return revision;
    }

    public String getAuthorName() {
        return authorName;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public String getAuditDescription() {
        return auditDescription;
    }
}
