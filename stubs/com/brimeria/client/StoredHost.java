/* Stand-in for the content server: a host record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.HostKey;
import java.util.HashMap;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.general.ResourceException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoredHost implements IHost {
    final HostKey key;
    /** "name:port", as the delivery side asks for it. */
    final String name;
    final StoredSite site;
    final Map<String, String> properties;

    StoredHost(int id, String name, StoredSite site, Map<String, String> properties) {
        this.key = new HostKey(id);
        this.name = name;
        this.site = site;
        this.properties = properties;
    }

    public HostKey getKey() {
        return key;
    }

    public String getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public ISite getSite() {
        return site;
    }

    /** Rules of the branch at this host: view name to the users who may use it. */
    final Map<String, Set<String>> access = new HashMap<String, Set<String>>();

    public String getName() {
        return name;
    }

    /** The items bound to the host, each with its tree depth levels down (0: none below them; -1: all). */
    public ItemTree getStructure(int depth) {
        IItem[] children = site.content.boundUnder("host:" + key.getIntKey());
        ItemTree tree = new ItemTree(null, children, null);
        for (IItem child : children)
            ((StoredItem) child).tree(tree, depth, false);
        return tree;
    }

    public IItem getItem(String path) throws ResourceException {
        String rest = path.startsWith("http:") ? path.substring(5) : path;
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            rest = slash < 0 ? "/" : rest.substring(slash);
        }
        StoredItem item = site.content.findByPath(this, rest);
        if (item == null)
            throw new ResourceException("No item at " + path + " on host " + name);
        return item;
    }

    public IItem[] getUnBoundItems(String sortField, boolean reversed, ItemFilter filter, Object range) {
        List<StoredItem> found = ItemListing.page(ItemListing.matching(site.content, "host:" + key.getIntKey(), null, filter),
            sortField, reversed, filter);
        return found.toArray(new IItem[found.size()]);
    }

    public int getUnBoundItemsTotal(ItemFilter filter) {
        return ItemListing.matching(site.content, "host:" + key.getIntKey(), null, filter).size();
    }

    /** A host keeps no unsaved changes in the stand-in: nothing to save. */
    public void saveChanges() {
    }

    /** A host keeps no unsaved changes in the stand-in: nothing to throw away. */
    public void abandonChanges() {
    }

    public IItem getRootItem() {
        IItem[] top = site.content.boundUnder("host:" + key.getIntKey());
        return top.length == 0 ? null : top[0];
    }
}
