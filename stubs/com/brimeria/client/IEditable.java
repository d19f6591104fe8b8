/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

/** A record that can be changed after edit(): the changes are kept or thrown away. */
public interface IEditable {
    void saveChanges() throws LockException, AuthorizationException, ResourceException;

    void abandonChanges() throws AuthorizationException, ResourceException;
}
