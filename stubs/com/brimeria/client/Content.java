/* Stand-in for the content server: the records it holds in memory. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ValidIndexValue;
import com.brimeria.datatypes.ValidIndexValueKey;
import com.brimeria.datatypes.ItemVersionData;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** All records of the stand-in server, built from the content file (see README). */
final class Content {
    final Map<Integer, StoredSite> sites = new LinkedHashMap<Integer, StoredSite>();
    final Map<Integer, StoredView> views = new LinkedHashMap<Integer, StoredView>();
    final Map<Integer, StoredHost> hosts = new LinkedHashMap<Integer, StoredHost>();
    final Map<Integer, StoredType> types = new LinkedHashMap<Integer, StoredType>();
    final Map<Integer, StoredUser> users = new LinkedHashMap<Integer, StoredUser>();
    final Map<Integer, StoredItem> items = new LinkedHashMap<Integer, StoredItem>();
    /** The highest item id given so far, also to new items not yet saved. */
    int lastItemId;
    /** The user of the last call with a security context on this thread: the one who edits and saves. */
    final ThreadLocal<String> caller = new ThreadLocal<String>();
    final Map<Integer, StoredTransfer> transfers = new LinkedHashMap<Integer, StoredTransfer>();
    /** The content file's folder, where item binaries are read from. */
    File folder;
    /** Server-side properties by category. */
    final Map<String, Properties> properties = new HashMap<String, Properties>();
    final Map<Integer, StoredCollection> collections = new LinkedHashMap<Integer, StoredCollection>();
    final Map<Integer, StoredLocale> locales = new LinkedHashMap<Integer, StoredLocale>();

    static Content load(File file) throws IOException {
        Content content = new Content();
        content.folder = file.getAbsoluteFile().getParentFile();
        try {
            for (ContentFile.Section s : ContentFile.read(file))
                content.add(s);
        } catch (RuntimeException e) {
            throw new IOException(file + ": " + e, e);
        } catch (ParseException e) {
            throw new IOException(file + ": " + e, e);
        }
        return content;
    }

    private void add(ContentFile.Section s) throws ParseException, IOException {
        if (s.kind.equals("status")) {
            String site = s.get("site", null);
            StoredStatus status = new StoredStatus(s.id, s.get("name", null), site == null ? null : need(sites, site));
            status.signOffDate = Boolean.parseBoolean(s.get("signOffDate", "false"));
            statuses.put(s.id, status);
        } else if (s.kind.equals("search")) {
            StoredSearch search = new StoredSearch(this, s.id);
            search.name = s.get("name", null);
            search.description = s.get("description", "");
            search.isPublic = Boolean.parseBoolean(s.get("public", "false"));
            search.owner = s.get("owner", null);
            String site = s.get("site", null);
            search.site = site == null ? 0 : need(sites, site).id;
            search.search = new ItemSearch();
            searches.put(s.id, search);
            lastSearchId = Math.max(lastSearchId, s.id);
        } else if (s.kind.equals("view")) {
            views.put(s.id, new StoredView(s.id, s.get("name", null)));
        } else if (s.kind.equals("site")) {
            StoredSite site = new StoredSite(s.id, s.get("name", null), Integer.parseInt(s.get("authentication", "0")));
            for (String id : ContentFile.list(s.get("views", null)))
                site.views.add(need(views, id));
            String defaultView = s.get("defaultView", null);
            site.defaultView = defaultView == null ? null : need(views, defaultView);
            site.branchAdmins.addAll(ContentFile.list(s.get("branchAdmins", null)));
            for (String id : ContentFile.list(s.get("controlledViews", null)))
                site.controlledViews.add(need(views, id).getName());
            site.content = this;
            sites.put(s.id, site);
        } else if (s.kind.equals("host")) {
            StoredHost host = new StoredHost(s.id, s.get("name", null), need(sites, s.get("site", null)), s.withPrefix("property."));
            host.site.hosts.add(host);
            readAccess(s, host.access);
            hosts.put(s.id, host);
        } else if (s.kind.equals("type")) {
            StoredType type = new StoredType(s.id, s.get("name", null), need(sites, s.get("site", null)),
                Boolean.parseBoolean(s.get("binary", "false")), ContentFile.list(s.get("fields", null)));
            type.mediaType = s.get("mediaType", null);
            String parent = s.get("parent", null);
            type.parent = parent == null ? null : need(types, parent);
            type.linkable = Boolean.parseBoolean(s.get("linkable", "true"));
            type.freelyAttachable = Boolean.parseBoolean(s.get("freelyAttachable", "true"));
            for (String id : ContentFile.list(s.get("attachPoints", null))) {
                StoredAttachPoint point = new StoredAttachPoint(this, Integer.parseInt(id.trim()));
                for (String flag : ContentFile.list(s.get("attachPoint." + id.trim(), null))) {
                    point.mandatory |= flag.equals("mandatory");
                    point.primary |= flag.equals("primary");
                    if (flag.startsWith("view:"))
                        point.view = need(views, flag.substring(5)).getKey();
                }
                type.attachPointRecords.add(point);
            }
            readAccess(s, type.access);
            for (String id : ContentFile.list(s.get("workflow", null)))
                type.workflow.add(need(statuses, id));
            String defaultLocale = s.get("defaultLocale", null);
            type.defaultLocale = defaultLocale == null ? null : need(locales, defaultLocale);
            readFieldDefs(s, type);
            type.site.types.add(type);
            for (String id : ContentFile.list(s.get("indexes", null)))
                type.indexes.add(need(indexes, id));
            for (String id : ContentFile.list(s.get("childIndexes", null)))
                type.childIndexes.add(need(indexes, id));
            type.content = this;
            readIds(s.get("relatedTypes", null), type.relatedTypes);
            readIds(s.get("inlineTypes", null), type.inlineTypes);
            readIds(s.get("attachableTypes", null), type.attachableTypes);
            types.put(s.id, type);
        } else if (s.kind.equals("user")) {
            StoredUser user = new StoredUser(s.id, s.get("name", null), s.get("password", ""));
            user.content = this;
            user.fullName = s.get("fullName", null);
            user.primaryServer = s.get("primaryServer", null);
            for (String right : ContentFile.list(s.get("rights", null)))
                user.rights.add(Integer.valueOf(right));
            for (String group : ContentFile.list(s.get("groups", null)))
                user.groups.add(Integer.valueOf(group));
            user.data.putAll(s.withPrefix("data."));
            for (String id : ContentFile.list(s.get("collections", null)))
                user.collections.add(need(collections, id));
            users.put(s.id, user);
        } else if (s.kind.equals("item")) {
            StoredType type = need(types, s.get("type", null));
            String site = s.get("site", null);
            StoredItem item = new StoredItem(this, s.id, type, site == null ? type.site : need(sites, site),
                new HashSet<String>(ContentFile.list(s.get("readers", null))));
            item.simpleName = s.get("name", null);
            item.fullName = s.get("fullName", item.simpleName);
            item.updateDate = new SimpleDateFormat(StoredItem.DATE_FORMAT).parse(s.get("updated", "2000-01-01 00:00:00"));
            item.fields.putAll(s.withPrefix("field."));
            for (Map.Entry<String, String> e : s.withPrefix("contains.").entrySet())
                item.contained.put(e.getKey(), Integer.valueOf(e.getValue()));
            item.bindings.addAll(ContentFile.list(s.get("bindings", null)));
            item.cacheTime = Integer.parseInt(s.get("cacheTime", "0"));
            item.publicCacheTime = Integer.parseInt(s.get("publicCacheTime", "0"));
            String binary = s.get("binary", null);
            if (binary != null)
                item.binary = Files.readAllBytes(new File(folder, binary).toPath());
            readAccess(s, item.access);
            String status = s.get("status", null);
            if (status != null) {
                item.statusIndex = type.workflow.indexOf(need(statuses, status));
                if (item.statusIndex < 0)
                    throw new IllegalArgumentException("status " + status + " is not in the workflow of type " + type.name);
            }
            item.lockedBy = s.get("lockedBy", null);
            item.version = Integer.parseInt(s.get("version", "1"));
            for (Map.Entry<String, String> e : s.withPrefix("version.").entrySet()) {
                int dot = e.getKey().indexOf('.');
                Integer number = Integer.valueOf(e.getKey().substring(0, dot));
                if (!item.versions.containsKey(number))
                    item.versions.put(number, new LinkedHashMap<String, String>());
                item.versions.get(number).put(e.getKey().substring(dot + 1), e.getValue());
            }
            item.comment = s.get("comment", null);
            item.threadable = Boolean.parseBoolean(s.get("threadable", "false"));
            String collection = s.get("collection", null);
            item.collection = collection == null ? null : need(collections, collection);
            String locale = s.get("locale", null);
            item.locale = locale == null ? null : need(locales, locale);
            String signOff = s.get("signOff", null);
            item.signoffDate = signOff == null ? null : new SimpleDateFormat(StoredItem.DATE_FORMAT).parse(signOff);
            for (String line : s.withPrefix("history.").values()) {
                // version.revision | author | yyyy-MM-dd HH:mm:ss | audit description
                String[] parts = line.split("\\|", 4);
                String[] number = parts[0].trim().split("\\.");
                item.history.add(new ItemVersionData(Integer.parseInt(number[0]), Integer.parseInt(number[1]), parts[1].trim(),
                    new SimpleDateFormat(StoredItem.DATE_FORMAT).parse(parts[2].trim()), parts.length > 3 ? parts[3].trim() : null));
            }
            for (Map.Entry<String, String> e : s.withPrefix("bindingView.").entrySet())
                item.bindingViews.put("item:" + e.getKey(), Integer.valueOf(need(views, e.getValue()).getKey().getIntKey()));
            for (Map.Entry<String, String> e : s.withPrefix("index.").entrySet()) {
                StoredIndex index = need(indexes, e.getKey());
                List<ValidIndexValue> values = new ArrayList<ValidIndexValue>();
                for (String id : ContentFile.list(e.getValue()))
                    values.add(index.value(Integer.parseInt(id)));
                item.indexValues.put(Integer.valueOf(index.key.getIntKey()), values);
            }
            readIds(s.get("related", null), item.related);
            readIds(s.get("inlines", null), item.inlines);
            readIds(s.get("translations", null), item.translations);
            items.put(s.id, item);
            lastItemId = Math.max(lastItemId, s.id);
        } else if (s.kind.equals("collection")) {
            StoredSite site = need(sites, s.get("site", null));
            StoredCollection collection = new StoredCollection(s.id, s.get("name", null), site);
            if (Boolean.parseBoolean(s.get("default", "false")))
                site.defaultCollection = collection;
            collections.put(s.id, collection);
        } else if (s.kind.equals("locale")) {
            locales.put(s.id, new StoredLocale(s.id, s.get("name", null)));
        } else if (s.kind.equals("transfer")) {
            StoredTransfer transfer = new StoredTransfer(this, s.id, s.get("name", null));
            transfer.target = s.get("target", null);
            for (String id : ContentFile.list(s.get("items", null)))
                transfer.items.add(Integer.valueOf(id));
            transfer.lockedBy = s.get("lockedBy", null);
            transfers.put(s.id, transfer);
        } else if (s.kind.equals("group")) {
            groups.put(s.id, new StoredGroup(s.id, s.get("name", null), need(sites, s.get("site", null))));
        } else if (s.kind.equals("index")) {
            StoredIndex index = new StoredIndex(s.id, s.get("name", null), Boolean.parseBoolean(s.get("multiple", "false")));
            List<String> defaults = ContentFile.list(s.get("default", null));
            for (Map.Entry<String, String> e : s.withPrefix("value.").entrySet())
                index.values.add(new ValidIndexValue(new ValidIndexValueKey(Integer.parseInt(e.getKey())), e.getValue(),
                    defaults.contains(e.getKey())));
            indexes.put(s.id, index);
        } else {
            throw new IllegalArgumentException("unknown record kind " + s.kind);
        }
    }

    /** "access.<view> = user names" lines. */
    private static void readAccess(ContentFile.Section s, Map<String, Set<String>> access) {
        for (Map.Entry<String, String> e : s.withPrefix("access.").entrySet())
            access.put(e.getKey(), new HashSet<String>(ContentFile.list(e.getValue())));
    }

    /** The items with the binding, in content order. */
    IItem[] boundUnder(String binding) {
        List<IItem> found = new ArrayList<IItem>();
        for (StoredItem item : items.values())
            if (item.bindings.contains(binding))
                found.add(item);
        return found.toArray(new IItem[found.size()]);
    }

    private static <T> T need(Map<Integer, T> records, String id) {
        T record = id == null ? null : records.get(Integer.valueOf(id.trim()));
        if (record == null)
            throw new IllegalArgumentException("no record " + id);
        return record;
    }

    StoredHost findHost(String name) {
        for (StoredHost host : hosts.values())
            if (host.name.equalsIgnoreCase(name))
                return host;
        return null;
    }

    boolean hasChildren(StoredItem item) {
        String binding = "item:" + item.key.getIntKey();
        for (StoredItem other : items.values())
            if (other.bindings.contains(binding))
                return true;
        return false;
    }

    /**
     * Walks the path from the host down the bindings by simple name. An item with items bound
     * under it is addressed with a trailing slash, any other item without one.
     */
    StoredItem findByPath(StoredHost host, String path) {
        String parent = "host:" + host.key.getIntKey();
        StoredItem found = null;
        for (String segment : path.split("/")) {
            if (segment.length() == 0)
                continue;
            found = null;
            for (StoredItem item : items.values())
                if (item.bindings.contains(parent) && segment.equals(item.simpleName))
                    found = item;
            if (found == null)
                return null;
            parent = "item:" + found.key.getIntKey();
        }
        if (found == null || hasChildren(found) != path.endsWith("/"))
            return null;
        return found;
    }

    final Map<Integer, StoredStatus> statuses = new LinkedHashMap<Integer, StoredStatus>();
    final Map<Integer, StoredGroup> groups = new LinkedHashMap<Integer, StoredGroup>();
    final Map<Integer, StoredIndex> indexes = new LinkedHashMap<Integer, StoredIndex>();

    /** Saved searches by id; lastSearchId is the highest id given so far. */
    final Map<Integer, StoredSearch> searches = new LinkedHashMap<Integer, StoredSearch>();
    int lastSearchId;

    /**
     * An item's related, inline and translated items (item ids) and a type's related, inline and
     * attachable types (type ids); the ids are looked up when asked for, so they may name later records.
     */
    private static void readIds(String value, List<Integer> ids) {
        for (String id : ContentFile.list(value))
            ids.add(Integer.valueOf(id.trim()));
    }

    /** "field.<name>.<property>" lines of a type: one definition per field name the type lists. */
    private static void readFieldDefs(ContentFile.Section s, StoredType type) {
        for (String name : type.fieldNames) {
            String prefix = "field." + name + ".";
            StoredFieldDef def = new StoredFieldDef(type, type.fieldDefs.size() + 1, name);
            def.fullName = s.get(prefix + "fullName", name);
            def.fieldType = Integer.parseInt(s.get(prefix + "fieldType", "1"));
            def.maxLength = Integer.parseInt(s.get(prefix + "maxLength", "0"));
            def.mandatory = Boolean.parseBoolean(s.get(prefix + "mandatory", "false"));
            def.editable = Boolean.parseBoolean(s.get(prefix + "editable", "true"));
            def.searchable = Boolean.parseBoolean(s.get(prefix + "searchable", "true"));
            def.helpText = s.get(prefix + "helpText", null);
            String defaultValue = s.get(prefix + "defaultValue", null);
            for (String value : ContentFile.list(s.get(prefix + "validValues", null)))
                def.validValues.add(new ValidFieldDefValue(value, value.equals(defaultValue)));
            type.fieldDefs.add(def);
        }
    }
}
