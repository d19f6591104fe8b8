/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.UserKey;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import java.util.HashMap;

public interface IUser {
    UserKey getKey();

    String getFullName() throws AuthorizationException, ResourceException;

    /** The user's stored preferences (a copy). */
    HashMap getUserData() throws AuthorizationException, ResourceException;

    boolean hasRights(int right) throws AuthorizationException, ResourceException;

    String getPrimaryServer() throws AuthorizationException, ResourceException;

    void edit() throws AuthorizationException, ResourceException, LockException;

    void setUserData(HashMap data) throws AuthorizationException, ResourceException;

    void saveChanges() throws AuthorizationException, ResourceException;

    /** Whether the user may use the named view on items of the type. */
    boolean hasViewAccess(TypeKey type, String viewName) throws AuthorizationException, ResourceException;

    /** The collections the user may work in, over all sites. */
    ICollection[] getAllCollections() throws AuthorizationException, ResourceException;

    String getUserName();
}
