/* Stand-in for the content server: a saved item search. Not the real product. */
package com.brimeria.client;

import com.brimeria.general.ResourceException;

/**
 * A saved search as a client holds it: changes stay in this copy until saveChanges stores
 * them on the server. A new search (id 0) gets its id when it is first saved.
 */
public class StoredSearch implements IStoredSearch {
    private final Content content;
    int id;
    String name;
    String description;
    boolean isPublic;
    String owner;
    int site;
    ItemSearch search;

    StoredSearch(Content content, int id) {
        this.content = content;
        this.id = id;
    }

    /** A copy of the stored record for a client. */
    StoredSearch copy() {
        StoredSearch copy = new StoredSearch(content, id);
        copy.name = name;
        copy.description = description;
        copy.isPublic = isPublic;
        copy.owner = owner;
        copy.site = site;
        copy.search = search == null ? null : search.copy();
        return copy;
    }

    public ItemSearch getItemSearch() {
        return search;
    }

    public String getSearchName() {
        return name;
    }

    public String getSearchDescription() {
        return description;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setSearchName(String name) {
        this.name = name;
    }

    public void setSearchDescription(String description) {
        this.description = description;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setItemSearch(ItemSearch search) {
        this.search = search;
    }

    public void saveChanges() throws ResourceException {
        if (name == null || name.trim().length() == 0)
            throw new ResourceException("A saved search needs a name");
        if (search == null)
            throw new ResourceException("There is no search to save");
        synchronized (content.searches) {
            if (id == 0)
                id = ++content.lastSearchId;
            else if (!content.searches.containsKey(Integer.valueOf(id)))
                throw new ResourceException("No saved search " + id);
            content.searches.put(Integer.valueOf(id), copy());
        }
    }

    public void delete() throws ResourceException {
        if (content.searches.remove(Integer.valueOf(id)) == null)
            throw new ResourceException("No saved search " + id);
    }
}
