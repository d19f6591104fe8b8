/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** One branch of a site's tree: an item (or a host, whose item is null) at a level. */
public interface IStructure {
    IItem getItem();

    IHost getHost() throws AuthorizationException, ResourceException;

    String getName() throws AuthorizationException, ResourceException;

    String getUrl() throws AuthorizationException, ResourceException;

    int getLevel();
}
