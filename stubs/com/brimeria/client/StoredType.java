/* Stand-in for the content server: a content type record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.TypeKey;
import java.util.List;

public class StoredType implements IType {
    final TypeKey key;
    final String name;
    final StoredSite site;
    final boolean binary;
    final List<String> fieldNames;
    StoredType parent;

    StoredType(int id, String name, StoredSite site, boolean binary, List<String> fieldNames) {
        this.key = new TypeKey(id);
        this.name = name;
        this.site = site;
        this.binary = binary;
        this.fieldNames = fieldNames;
    }

    public TypeKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public IType getParent() {
        return parent == null ? this : parent;
    }

    public boolean isBinary() {
        return binary;
    }

    StoredLocale defaultLocale;

    public ISite getSite() {
        return site;
    }

    public ILocale getDefaultLocale() {
        return defaultLocale;
    }
}
