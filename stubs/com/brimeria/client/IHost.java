/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.HostKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

public interface IHost {
    HostKey getKey();

    String getProperty(String name) throws AuthorizationException, ResourceException;

    ISite getSite() throws AuthorizationException, ResourceException;

    String getName() throws AuthorizationException, ResourceException;

    /** The items bound to the host (depth levels). */
    ItemTree getStructure(int depth) throws AuthorizationException, ResourceException;
}
