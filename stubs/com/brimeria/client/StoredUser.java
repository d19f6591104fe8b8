/* Stand-in for the content server: a user record. Not the real product. */
package com.brimeria.client;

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

    final List<StoredCollection> collections = new ArrayList<StoredCollection>();

    public ICollection[] getAllCollections() {
        return collections.toArray(new ICollection[collections.size()]);
    }
}
