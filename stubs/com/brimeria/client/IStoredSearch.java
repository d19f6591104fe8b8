/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** A search saved on the server under a name. */
public interface IStoredSearch {
    ItemSearch getItemSearch();

    String getSearchName();

    void setSearchName(String name);

    void setSearchDescription(String description);

    void setPublic(boolean isPublic);

    void setItemSearch(ItemSearch search);

    void saveChanges() throws AuthorizationException, ResourceException;

    void delete() throws AuthorizationException, ResourceException;

    String getSearchDescription();

    boolean isPublic();
}
