/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.GroupKey;
import com.brimeria.datatypes.IDataKey;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.StatusKey;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** A site's rules on which users may use which views on which branches, for one user. */
public interface IBranchAccessRules {
    /** The names of the views whose use the branches control. */
    String[] getControlledPrivilegeNames() throws AuthorizationException, ResourceException;

    /** Whether the user administers the site's branch rules. */
    boolean checkAdminRights() throws AuthorizationException, ResourceException;

    /** Whether the user may use the view on the item, by the closest branch that rules it. */
    boolean checkAccess(ItemKey item, String viewName) throws AuthorizationException, ResourceException;

    /**
     * The key (ItemKey or HostKey) of the closest branch that has rules, from the item (or, when
     * parentsOnly, from its primary parent) up its primary bindings; null when none has.
     */
    IDataKey getClosestControlledNode(ItemKey item, boolean parentsOnly) throws AuthorizationException, ResourceException;

    void setAdminProperties(GroupKey[] adminGroups, ViewKey[] controlled, ViewKey[] protectedViews, StatusKey[] protectedStatuses)
        throws AuthorizationException, ResourceException;
}
