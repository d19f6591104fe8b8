/* Stand-in for the content server: a user record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.UserKey;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.ResourceException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.List;

class StoredUser implements IUser {
    final int id;
    final String name;
    final String password;

    StoredUser(int id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }

    public UserKey getKey() {
        return new UserKey(id);
    }

    String fullName;
    String primaryServer;
    final Set<Integer> rights = new HashSet<Integer>();
    final Set<Integer> groups = new HashSet<Integer>();
    HashMap data = new HashMap();
    private HashMap pendingData;
    Content content;

    public String getFullName() {
        return fullName == null ? name : fullName;
    }

    public HashMap getUserData() {
        return new HashMap(data);
    }

    public boolean hasRights(int right) {
        return rights.contains(Integer.valueOf(right));
    }

    public String getPrimaryServer() {
        return primaryServer;
    }

    public void edit() {
        pendingData = new HashMap(data);
    }

    public void setUserData(HashMap newData) throws ResourceException {
        if (pendingData == null)
            throw new ResourceException("User " + name + " is not being edited");
        pendingData = new HashMap(newData);
    }

    public void saveChanges() throws ResourceException {
        if (pendingData == null)
            throw new ResourceException("User " + name + " is not being edited");
        data = pendingData;
        pendingData = null;
    }

    public boolean hasViewAccess(TypeKey type, String viewName) throws ResourceException {
        StoredType stored = content.types.get(Integer.valueOf(type.getIntKey()));
        if (stored == null)
            throw new ResourceException("No type " + type);
        Set<String> users = stored.access.get(viewName);
        return users == null || users.contains(name);
    }

    final List<StoredCollection> collections = new ArrayList<StoredCollection>();

    public ICollection[] getAllCollections() {
        return collections.toArray(new ICollection[collections.size()]);
    }

    public String getUserName() {
        return name;
    }
}
