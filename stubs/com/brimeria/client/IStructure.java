/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** One node of a site tree: a host (level 0) or an item bound below it. */
public interface IStructure {
    IItem getItem();

    IHost getHost();

    int getLevel();

    String getName() throws AuthorizationException, ResourceException;
}
