/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.ViewData;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.datatypes.SiteKey;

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

    IType[] getTypes() throws AuthorizationException, ResourceException;

    /** The site's branch access rules, for the user the site was fetched for. */
    IBranchAccessRules getBranchAccessRules() throws AuthorizationException, ResourceException;

    /** The site's first host; null when it has none. */
    IHost getDefaultHost() throws AuthorizationException, ResourceException;

    IHost[] getHosts() throws AuthorizationException, ResourceException;

    IUser[] getUsers() throws AuthorizationException, ResourceException;

    IGroup[] getGroups() throws AuthorizationException, ResourceException;

    IStatus[] getStatuses() throws AuthorizationException, ResourceException;

    /** The site's hosts (level 0), each followed by the items below it, down to depth levels (null: all). */
    IStructure[] getSiteTree(Integer depth) throws AuthorizationException, ResourceException;
}
