/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.CollectionKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

public interface ICollection {
    CollectionKey getKey() throws AuthorizationException, ResourceException;

    String getName() throws AuthorizationException, ResourceException;

    ISite getSite() throws AuthorizationException, ResourceException;
}
