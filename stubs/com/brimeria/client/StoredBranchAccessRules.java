/* Stand-in for the content server: a site's branch access rules as one user meets them. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.GroupKey;
import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.IDataKey;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.StatusKey;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import java.util.Map;
import java.util.Set;

/**
 * A branch (an item or a host) rules a view when its record has "access.<view>"; the closest
 * such branch up the primary bindings of an item decides whether a user may use that view on it.
 */
class StoredBranchAccessRules implements IBranchAccessRules {
    private final StoredSite site;
    private final StoredUser user;

    StoredBranchAccessRules(StoredSite site, StoredUser user) {
        this.site = site;
        this.user = user;
    }

    public String[] getControlledPrivilegeNames() {
        return site.controlledViews.toArray(new String[site.controlledViews.size()]);
    }

    public boolean checkAdminRights() {
        if (site.branchAdmins.contains(user.name))
            return true;
        for (Integer group : user.groups)
            if (site.adminGroups.contains(group))
                return true;
        return false;
    }

    public boolean checkAccess(ItemKey item, String viewName) throws ResourceException {
        for (String branch = "item:" + item.getIntKey(); branch != null; branch = parentOf(branch)) {
            Set<String> users = rules(branch).get(viewName);
            if (users != null)
                return users.contains(user.name);
        }
        return true;
    }

    public IDataKey getClosestControlledNode(ItemKey item, boolean parentsOnly) throws ResourceException {
        String branch = "item:" + item.getIntKey();
        if (parentsOnly)
            branch = parentOf(branch);
        for (; branch != null; branch = parentOf(branch)) {
            if (!rules(branch).isEmpty()) {
                int id = Integer.parseInt(branch.substring(branch.indexOf(':') + 1));
                return branch.startsWith("host:") ? (IDataKey) new HostKey(id) : new ItemKey(id);
            }
        }
        return null;
    }

    public void setAdminProperties(GroupKey[] adminGroups, ViewKey[] controlled, ViewKey[] protectedViews, StatusKey[] protectedStatuses)
        throws AuthorizationException, ResourceException {
        if (!checkAdminRights())
            throw new AuthorizationException("User " + user.name + " does not administer the branch rules of " + site.name);
        site.adminGroups.clear();
        for (GroupKey group : adminGroups)
            site.adminGroups.add(Integer.valueOf(group.getIntKey()));
        site.controlledViews.clear();
        for (ViewKey view : controlled) {
            StoredView stored = site.content.views.get(Integer.valueOf(view.getIntKey()));
            if (stored == null)
                throw new ResourceException("No view " + view);
            site.controlledViews.add(stored.getName());
        }
    }

    private Map<String, Set<String>> rules(String branch) throws ResourceException {
        Integer id = Integer.valueOf(branch.substring(branch.indexOf(':') + 1));
        Object record = branch.startsWith("host:") ? site.content.hosts.get(id) : site.content.items.get(id);
        if (record == null)
            throw new ResourceException("No " + branch);
        return record instanceof StoredHost ? ((StoredHost) record).access : ((StoredItem) record).access;
    }

    /** The primary binding of an item branch; null above a host. */
    private String parentOf(String branch) {
        if (branch == null || branch.startsWith("host:"))
            return null;
        StoredItem item = site.content.items.get(Integer.valueOf(branch.substring(5)));
        return item == null || item.bindings.isEmpty() ? null : item.bindings.get(0);
    }
}
