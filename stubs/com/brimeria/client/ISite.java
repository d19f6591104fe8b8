/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.ViewData;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

public interface ISite {
    String getName() throws AuthorizationException, ResourceException;

    /** 0: no authentication; otherwise the site asks visitors to log in. */
    int getAuthenticationMethod() throws AuthorizationException, ResourceException;

    IView[] getAllViews() throws AuthorizationException, ResourceException;

    ViewData[] getViews() throws AuthorizationException, ResourceException;

    ViewKey getDefaultViewKey() throws AuthorizationException, ResourceException;

    SiteKey getKey();

    ICollection getDefaultCollection() throws AuthorizationException, ResourceException;

    ICollection[] getCollections() throws AuthorizationException, ResourceException;

    IHost getDefaultHost() throws AuthorizationException, ResourceException;
}
