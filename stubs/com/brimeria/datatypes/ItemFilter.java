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

    private Integer number;
    private Integer startPosition;
    private String sortField;
    private Boolean sortReversed;
    private String[] types;
    private String pageStatus;
    private boolean referenceItemsOnly;

    public ItemFilter() {
    }

    /** A filter for a page of items: number (null: all) from startPosition (1: the first; null: 1). */
    public ItemFilter(Integer number, Integer startPosition, String type, String sortField, Boolean sortReversed,
            String status, String author) {
        this.number = number;
        this.startPosition = startPosition;
        this.type = type;
        this.sortField = sortField;
        this.sortReversed = sortReversed;
        this.status = status;
        this.author = author;
    }

    /** Type names, any of which an item may have; null: any type. */
    public void setTypes(String[] types) {
        this.types = types;
    }

    public void setPageStatus(String pageStatus) {
        this.pageStatus = pageStatus;
    }

    public void setFields(HashMap fields) {
        this.fields.clear();
        this.fields.putAll(fields);
    }

    /** True: only the items bound here by a binding that is not their primary one. */
    public void setReferenceItemsOnly(boolean referenceItemsOnly) {
        this.referenceItemsOnly = referenceItemsOnly;
    }

    public Integer getNumber() {
        return number;
    }

    public Integer getStartPosition() {
        return startPosition;
    }

    public String getType() {
        return type;
    }

    public String[] getTypes() {
        return types;
    }

    public String getSortField() {
        return sortField;
    }

    public Boolean getSortReversed() {
        return sortReversed;
    }

    public String getStatus() {
        return status;
    }

    public String getPageStatus() {
        return pageStatus;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isReferenceItemsOnly() {
        return referenceItemsOnly;
    }
}
