/* Stand-in for the content server: a user record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.UserKey;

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
}
