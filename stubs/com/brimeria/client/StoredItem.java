/* Stand-in for the content server: an item record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ItemKey;
import com.brimeria.general.ContainedLinkResourceException;
import com.brimeria.general.ResourceException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoredItem implements IItem {
    final Content content;
    final ItemKey key;
    final StoredType type;
    final StoredSite site;
    String simpleName;
    String fullName;
    Date updateDate;
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    /** Link name to the system id of the contained item. */
    final Map<String, Integer> contained = new LinkedHashMap<String, Integer>();
    /** Where the item is bound: "host:<id>" or "item:<id>". */
    final List<String> bindings = new ArrayList<String>();
    /** Names of the users who may read the item; empty means everybody. */
    final Set<String> readers;

    StoredItem(Content content, int id, StoredType type, StoredSite site, Set<String> readers) {
        this.content = content;
        this.key = new ItemKey(id);
        this.type = type;
        this.site = site;
        this.readers = readers;
    }

    public ItemKey getKey() {
        return key;
    }

    public IType getType() {
        return type;
    }

    public ISite getSite() {
        return site;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String getFullName() {
        return fullName;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public String getFieldValue(String fieldName) throws ResourceException {
        if (!type.fieldNames.contains(fieldName))
            throw new ResourceException("Type " + type.name + " has no field " + fieldName);
        return fields.get(fieldName);
    }

    public IItem getContainedItem(String linkName) throws ResourceException {
        Integer id = contained.get(linkName);
        StoredItem item = id == null ? null : content.items.get(id);
        if (item == null)
            throw new ContainedLinkResourceException("No contained item " + linkName + " in item " + key);
        return item;
    }
}
