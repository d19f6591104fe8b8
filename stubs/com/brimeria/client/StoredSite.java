/* Stand-in for the content server: a site record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.ViewData;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoredSite implements ISite, Cloneable {
    final int id;
    final String name;
    final int authenticationMethod;
    final List<StoredView> views = new ArrayList<StoredView>();
    StoredView defaultView;

    StoredSite(int id, String name, int authenticationMethod) {
        this.id = id;
        this.name = name;
        this.authenticationMethod = authenticationMethod;
    }

    StoredView findView(String viewName) {
        for (StoredView view : views)
            if (view.getName().equals(viewName))
                return view;
        return null;
    }

    public String getName() {
        return name;
    }

    public int getAuthenticationMethod() {
        return authenticationMethod;
    }

    public IView[] getAllViews() {
        return views.toArray(new IView[views.size()]);
    }

    public ViewData[] getViews() {
        ViewData[] data = new ViewData[views.size()];
        for (int i = 0; i < data.length; i++)
            data[i] = new ViewData(views.get(i).getKey(), views.get(i).getName());
        return data;
    }

    public ViewKey getDefaultViewKey() {
        return defaultView == null ? null : defaultView.getKey();
    }

    final List<StoredType> types = new ArrayList<StoredType>();
    /** Branch rules: the users and groups who administer them and the views they control. */
    final Set<String> branchAdmins = new HashSet<String>();
    final Set<Integer> adminGroups = new HashSet<Integer>();
    final Set<String> controlledViews = new HashSet<String>();
    /** Set on the copy that getAvailableSites hands to a logged-in user. */
    StoredUser user;
    Content content;

    /** A copy of this record for the user, sharing its data. */
    StoredSite forUser(StoredUser user, Content content) {
        try {
            StoredSite copy = (StoredSite) clone();
            copy.user = user;
            copy.content = content;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
    StoredCollection defaultCollection;

    public SiteKey getKey() {
        return new SiteKey(id);
    }

    public IType[] getTypes() {
        return types.toArray(new IType[types.size()]);
    }

    public IBranchAccessRules getBranchAccessRules() throws AuthorizationException {
        if (user == null)
            throw new AuthorizationException("No user: fetch the site with getAvailableSites");
        return new StoredBranchAccessRules(this, user);
    }

    public ICollection getDefaultCollection() {
        return defaultCollection;
    }

    public ICollection[] getCollections() {
        List<ICollection> found = new ArrayList<ICollection>();
        for (StoredCollection collection : content.collections.values())
            if (collection.site.id == id)
                found.add(collection);
        return found.toArray(new ICollection[found.size()]);
    }

    final List<StoredHost> hosts = new ArrayList<StoredHost>();

    public IHost getDefaultHost() {
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    public IHost[] getHosts() {
        return hosts.toArray(new IHost[hosts.size()]);
    }

    /** Every user of the server. */
    public IUser[] getUsers() {
        return content.users.values().toArray(new IUser[0]);
    }

    public IGroup[] getGroups() {
        List<IGroup> found = new ArrayList<IGroup>();
        for (StoredGroup group : content.groups.values())
            if (group.site.id == id)
                found.add(group);
        return found.toArray(new IGroup[found.size()]);
    }

    /** The statuses given to the site; a status given to no site belongs to the sites whose types' workflows hold it. */
    public IStatus[] getStatuses() {
        List<IStatus> found = new ArrayList<IStatus>();
        for (StoredStatus status : content.statuses.values())
            if (status.site == null ? inWorkflow(status) : status.site.id == id)
                found.add(status);
        return found.toArray(new IStatus[found.size()]);
    }

    private boolean inWorkflow(StoredStatus status) {
        for (StoredType type : types)
            if (type.workflow.contains(status))
                return true;
        return false;
    }

    public IStructure[] getSiteTree(Integer depth) {
        List<IStructure> tree = new ArrayList<IStructure>();
        for (StoredHost host : hosts) {
            tree.add(new StoredStructure(host, null, 0));
            if (depth == null || depth.intValue() >= 1)
                for (IItem top : content.boundUnder("host:" + host.key.getIntKey()))
                    ((StoredItem) top).addBranches(tree, 1, depth == null ? Integer.MAX_VALUE : depth.intValue());
        }
        return tree.toArray(new IStructure[tree.size()]);
    }
}
