/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

public interface IUser {
    /** The collections the user may work in, over all sites. */
    ICollection[] getAllCollections() throws AuthorizationException, ResourceException;
}
