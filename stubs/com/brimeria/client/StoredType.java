/* Stand-in for the content server: a content type record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.TypeKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    String mediaType;

    public String getMediaType() {
        return mediaType;
    }

    /** View name to the users who may use the view on items of the type; other views are open. */
    final Map<String, Set<String>> access = new HashMap<String, Set<String>>();
    boolean linkable = true;
    boolean freelyAttachable = true;

    public boolean isLinkable() {
        return linkable;
    }

    public boolean isFreelyAttachable() {
        return freelyAttachable;
    }

    public IAttachPoint[] getAttachPoints() {
        return attachPointRecords.toArray(new IAttachPoint[attachPointRecords.size()]);
    }

    /** The statuses of the type's workflow, in order; empty: no workflow. */
    final List<StoredStatus> workflow = new ArrayList<StoredStatus>();

    StoredLocale defaultLocale;

    public ISite getSite() {
        return site;
    }

    /** The type's default locale; a type without one has the first locale record's, as the tags expect one. */
    public ILocale getDefaultLocale() {
        if (defaultLocale == null && !content.locales.isEmpty())
            return content.locales.values().iterator().next();
        return defaultLocale;
    }

    Content content;
    /** System ids of the types that relatedTypes, inlineTypes and attachableTypes name. */
    final List<Integer> relatedTypes = new ArrayList<Integer>();
    final List<Integer> inlineTypes = new ArrayList<Integer>();
    final List<Integer> attachableTypes = new ArrayList<Integer>();

    public IType[] getRelatedTypes() {
        return types(relatedTypes);
    }

    public IType[] getInlineTypes() {
        return types(inlineTypes);
    }

    IType[] types(List<Integer> ids) {
        List<IType> found = new ArrayList<IType>();
        for (Integer id : ids)
            if (content.types.containsKey(id))
                found.add(content.types.get(id));
        return found.toArray(new IType[found.size()]);
    }

    public IItem[] getAllItems() {
        List<IItem> found = new ArrayList<IItem>();
        for (StoredItem item : content.items.values())
            if (item.type == this)
                found.add(item);
        return found.toArray(new IItem[found.size()]);
    }

    /** One per field name, in the same order. */
    final List<StoredFieldDef> fieldDefs = new ArrayList<StoredFieldDef>();

    public IFieldDef[] getFieldDefinitions() {
        return fieldDefs.toArray(new IFieldDef[fieldDefs.size()]);
    }

    /** The attach points, in the order the content file lists them, with their flags and views. */
    final List<StoredAttachPoint> attachPointRecords = new ArrayList<StoredAttachPoint>();

    /** The indexes an item of the type may take, and those its children may take. */
    final List<StoredIndex> indexes = new ArrayList<StoredIndex>();
    final List<StoredIndex> childIndexes = new ArrayList<StoredIndex>();
}
