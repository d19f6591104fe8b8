/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.StatusKey;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.datatypes.UserKey;
import java.io.Serializable;

/** The terms of an item search. */
public class ItemSearch implements Serializable {
    /** A field the results are sorted on, and the direction. */
    public static class SortOrder implements Serializable {
        public static final SortOrder s_SCORE = new SortOrder("score", false);
        public static final SortOrder s_SCORE_DESCENDING = new SortOrder("score", true);

        private final String field;
        private final boolean descending;

        public SortOrder(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }

        public String getField() {
            return field;
        }

        public boolean isDescending() {
            return descending;
        }
    }

    private SortOrder[] sortOrder;
    private UserKey[] authors;
    private TypeKey[] itemTypes;
    private StatusKey[] statuses;

    public void setSortOrder(SortOrder[] sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setAuthors(UserKey[] authors) {
        this.authors = authors;
    }

    public void setItemType(TypeKey[] itemTypes) {
        this.itemTypes = itemTypes;
    }

    public void setStatuses(StatusKey[] statuses) {
        this.statuses = statuses;
    }

    public SortOrder[] getSortOrder() {
        return sortOrder;
    }

    public UserKey[] getAuthors() {
        return authors;
    }

    public TypeKey[] getItemType() {
        return itemTypes;
    }

    public StatusKey[] getStatuses() {
        return statuses;
    }

    /** A copy whose terms can be changed apart from this one's. */
    ItemSearch copy() {
        ItemSearch copy = new ItemSearch();
        copy.sortOrder = sortOrder == null ? null : sortOrder.clone();
        copy.authors = authors == null ? null : authors.clone();
        copy.itemTypes = itemTypes == null ? null : itemTypes.clone();
        copy.statuses = statuses == null ? null : statuses.clone();
        return copy;
    }
}
