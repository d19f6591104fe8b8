/* Stand-in for the content server: a site record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.ViewData;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.ResourceException;
import java.util.ArrayList;
import java.util.List;

public class StoredSite implements ISite {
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

    Content content;
    StoredCollection defaultCollection;

    public SiteKey getKey() {
        return new SiteKey(id);
    }

    public ICollection getDefaultCollection() {
        return defaultCollection;
    }

    public ICollection[] getCollections() {
        List<ICollection> found = new ArrayList<ICollection>();
        for (StoredCollection collection : content.collections.values())
            if (collection.site == this)
                found.add(collection);
        return found.toArray(new ICollection[found.size()]);
    }

    /** The first host of the site. */
    public IHost getDefaultHost() throws ResourceException {
        for (StoredHost host : content.hosts.values())
            if (host.site == this)
                return host;
        throw new ResourceException("Site " + name + " has no host");
    }
}
