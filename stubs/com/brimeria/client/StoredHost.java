/* Stand-in for the content server: a host record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.HostKey;
import java.util.HashMap;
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
    Content content;

    public String getName() {
        return name;
    }

    public ItemTree getStructure(int depth) {
        return new ItemTree(content.boundUnder("host:" + key.getIntKey()));
    }
}
