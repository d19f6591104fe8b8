/* Stand-in for the content server: an item record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.CollectionKey;
import com.brimeria.datatypes.ImageManipulation;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.ItemVersionData;
import com.brimeria.datatypes.LocaleKey;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.ContainedLinkResourceException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.brimeria.datatypes.IndexKey;
import com.brimeria.datatypes.ValidIndexValue;
import com.brimeria.general.AuthorizationException;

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

    /** Anyone (null: the guest) may read an item without readers; others only the users named. */
    boolean readableBy(String userName) {
        return readers.isEmpty() || readers.contains(userName);
    }

    StoredItem(Content content, int id, StoredType type, StoredSite site, Set<String> readers) {
        this.content = content;
        this.key = new ItemKey(id);
        this.type = type;
        this.site = site;
        this.readers = readers;
    }

    public ItemKey getKey() {
        if (isNew)
            throw new IllegalStateException("A new item has no key until it is saved");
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

    int cacheTime;
    int publicCacheTime;
    int version = 1;
    int revision = 1;

    public int getCacheTime() {
        return cacheTime;
    }

    public int getPublicCacheTime() {
        return publicCacheTime;
    }

    public int getVersion() {
        return version;
    }

    public int getRevision() {
        return revision;
    }

    public BinaryContent getBinaryContent() throws ResourceException {
        return new BinaryContent(storedBinary(), type.mediaType);
    }

    public BinaryContent getBinaryContent(ImageManipulation manipulation) throws ResourceException {
        return Imaging.manipulate(storedBinary(), type.mediaType, manipulation);
    }

    private byte[] storedBinary() throws ResourceException {
        if (!type.binary || binary == null)
            throw new ResourceException("Item " + key + " holds no binary");
        return binary;
    }

    /** Rules of the branch at this item: view name to the users who may use it here and below. */
    final Map<String, Set<String>> access = new HashMap<String, Set<String>>();
    String auditDescription;

    String comment;
    boolean threadable;
    StoredCollection collection;
    StoredLocale locale;
    Date signoffDate;
    final List<ItemVersionData> history = new ArrayList<ItemVersionData>();
    byte[] binary;
    /** Set for an item made by createItem until it is first saved. */
    boolean isNew;
    /** The state before edit(), restored by abandonChanges; null when not being edited. */
    private StoredItem before;

    public boolean isNew() {
        return isNew;
    }

    public IHost getHost() throws ResourceException {
        for (String binding : bindings) {
            if (binding.startsWith("host:"))
                return content.hosts.get(Integer.valueOf(binding.substring(5)));
            StoredItem parent = content.items.get(Integer.valueOf(binding.substring(5)));
            if (parent != null)
                return parent.getHost();
        }
        if (isNew)
            throw new IllegalStateException("New item " + key + " is bound to no host yet");
        throw new ResourceException("Item " + key + " is bound to no host");
    }

    public String getUrl() throws ResourceException {
        return "//" + ((StoredHost) getHost()).name + path() + (content.hasChildren(this) ? "/" : "");
    }

    private String path() {
        StoredItem parent = getParent();
        return (parent == null ? "" : parent.path()) + "/" + simpleName;
    }

    public StoredItem getParent() {
        for (String binding : bindings)
            if (binding.startsWith("item:"))
                return content.items.get(Integer.valueOf(binding.substring(5)));
        return null;
    }

    public ItemTree getStructure(int depth, boolean allBindings) {
        return tree(null, depth, false);
    }

    public void setAuditDescription(String description) {
        auditDescription = description;
    }

    public void bindToHost(IHost host, boolean primary) {
        bind("host:" + host.getKey().getIntKey(), primary);
    }

    public void bindToItem(ItemKey parent, boolean primary, ViewKey view) {
        bind("item:" + parent.getIntKey(), primary);
        if (view != null)
            bindingViews.put("item:" + parent.getIntKey(), Integer.valueOf(view.getIntKey()));
    }

    private void bind(String binding, boolean primary) {
        bindings.remove(binding);
        bindings.add(primary ? 0 : bindings.size(), binding);
    }

    public void unbindFromItem(ItemKey parent) {
        bindings.remove("item:" + parent.getIntKey());
    }

    public void clearBindings() {
        bindings.clear();
    }

    public void removeContainedItem(String linkName) throws ResourceException {
        if (contained.remove(linkName) == null)
            throw new ContainedLinkResourceException("No contained item " + linkName + " in item " + key);
    }

    /** As delete, with a lock reported as a ResourceException. */
    public void deleteAllVersions(boolean permanent) throws ResourceException {
        try {
            delete(permanent);
        } catch (LockException e) {
            throw new ResourceException(e.getMessage());
        }
    }

    public ITypeStatus getTypeStatus() throws ResourceException {
        if (type.workflow.isEmpty())
            throw new ResourceException("Type " + type.name + " has no workflow");
        return new StoredTypeStatus(type, statusIndex);
    }

    /** Moves the item to the next status of its type's workflow. */
    public synchronized IItem signOff(String auditNote) throws ResourceException, LockException {
        return moveTo(((StoredTypeStatus) getTypeStatus()).getNextTypeStatus());
    }

    /** Moves the item back to the status before this one. */
    public synchronized IItem reject(String auditNote) throws ResourceException, LockException {
        return moveTo(((StoredTypeStatus) getTypeStatus()).getRejectTypeStatus());
    }

    private IItem moveTo(StoredTypeStatus status) throws ResourceException, LockException {
        checkUnlocked();
        if (status == null)
            throw new ResourceException("Item " + key + " has no status to move to");
        statusIndex = status.index;
        updateDate = new Date();
        return this;
    }

    /** Makes the fields of an earlier version the current ones, as a new version. */
    public synchronized void revert(int oldVersion, String auditNote) throws ResourceException, LockException {
        checkUnlocked();
        Map<String, String> old = versions.get(Integer.valueOf(oldVersion));
        if (old == null)
            throw new ResourceException("Item " + key + " has no version " + oldVersion);
        versions.put(Integer.valueOf(version), new LinkedHashMap<String, String>(fields));
        fields.clear();
        fields.putAll(old);
        version++;
        revision = 1;
        updateDate = new Date();
        history.add(new ItemVersionData(version, revision, getLastAuthorName(), updateDate, auditNote));
    }

    /** The item is its own original: versions are kept inside it. */
    public IItem getOriginal() {
        return this;
    }

    /** A read-only copy of the item as it was at the version; null when there is none. */
    StoredItem atVersion(int oldVersion) {
        if (oldVersion == version)
            return this;
        Map<String, String> old = versions.get(Integer.valueOf(oldVersion));
        if (old == null)
            return null;
        StoredItem copy = new StoredItem(content, key.getIntKey(), type, site, readers);
        copy.simpleName = simpleName;
        copy.fullName = fullName;
        copy.updateDate = updateDate;
        copy.fields.putAll(old);
        copy.bindings.addAll(bindings);
        copy.version = oldVersion;
        copy.statusIndex = statusIndex;
        return copy;
    }

    public synchronized ILock getLock() throws ResourceException {
        final String holder = lockedBy;
        if (holder == null)
            throw new ResourceException("Item " + key + " is not locked");
        return new ILock() {
            public void breakLock() {
                synchronized (StoredItem.this) {
                    if (holder.equals(lockedBy))
                        lockedBy = null;
                }
            }
        };
    }

    private void checkUnlocked() throws LockException {
        if (lockedBy != null)
            throw new LockException("Item " + key + " is locked by " + lockedBy);
        if (before != null)
            throw new LockException("Item " + key + " is already being edited" + (editor == null ? "" : " by " + editor));
    }

    /** The index of the item's status in its type's workflow. */
    int statusIndex;

    /** The status the item is at in its type's workflow; null when the type has none. */
    StoredStatus status() {
        return type.workflow.isEmpty() ? null : type.workflow.get(statusIndex);
    }
    /** The user who holds the item locked; null when nobody does. */
    String lockedBy;
    /** The fields of the earlier versions, by version number. */
    final Map<Integer, Map<String, String>> versions = new HashMap<Integer, Map<String, String>>();

    public ILink[] getBoundItems(String sortField, boolean reversed, String view, ItemFilter filter, Object range) {
        List<ILink> links = new ArrayList<ILink>();
        for (StoredItem child : ItemListing.page(ItemListing.matching(content, "item:" + key.getIntKey(), view, filter),
                sortField, reversed, filter))
            links.add(new StoredLink(this, child));
        return links.toArray(new ILink[links.size()]);
    }

    /** The user who holds the edit lock, or who created the unsaved item; null while nobody edits or the editor was not known. */
    String editor;

    /** Locks the item for the caller; the holder may lock it again, anybody else gets a LockException. */
    public void edit() throws LockException {
        String caller = content.caller.get();
        if (before != null && caller != null && caller.equals(editor))
            return;
        checkUnlocked();
        editor = caller;
        before = new StoredItem(content, key.getIntKey(), type, site, readers);
        before.copyFrom(this);
    }

    public void saveChanges() throws LockException, ResourceException {
        if (before == null && !isNew)
            throw new LockException("Item " + key + " is not being edited");
        checkSimpleNameFree();
        ItemVersionData last = history.isEmpty() ? null : history.get(history.size() - 1);
        updateDate = new Date();
        revision++;
        history.add(new ItemVersionData(last == null ? 1 : last.getVersion(), last == null ? 0 : last.getRevision() + 1,
            editor != null ? editor : content.caller.get() != null ? content.caller.get() : last == null ? null : last.getAuthorName(),
            updateDate, auditDescription));
        auditDescription = null;
        before = null;
        editor = null;
        if (isNew) {
            isNew = false;
            content.items.put(Integer.valueOf(key.getIntKey()), this);
        }
    }

    public void abandonChanges() {
        if (before != null)
            copyFrom(before);
        before = null;
        editor = null;
    }

    private void copyFrom(StoredItem other) {
        simpleName = other.simpleName;
        fullName = other.fullName;
        updateDate = other.updateDate;
        comment = other.comment;
        threadable = other.threadable;
        collection = other.collection;
        locale = other.locale;
        signoffDate = other.signoffDate;
        binary = other.binary;
        fields.clear();
        fields.putAll(other.fields);
        history.clear();
        history.addAll(other.history);
        copyChildrenFrom(other);
        bindings.clear();
        bindings.addAll(other.bindings);
        bindingViews.clear();
        bindingViews.putAll(other.bindingViews);
        indexValues.clear();
        for (Map.Entry<Integer, List<ValidIndexValue>> e : other.indexValues.entrySet())
            indexValues.put(e.getKey(), new ArrayList<ValidIndexValue>(e.getValue()));
    }

    public String getLastAuthorName() {
        return history.isEmpty() ? null : history.get(history.size() - 1).getAuthorName();
    }

    public String getComment() {
        return comment;
    }

    public boolean isThreadable() {
        return threadable;
    }

    /** The item's collection; an item without one answers IllegalStateException, as the tags expect. */
    public ICollection getCollection() {
        if (collection == null)
            throw new IllegalStateException("Item " + key + " has no collection");
        return collection;
    }

    /** The item's locale; an item without one answers IllegalStateException, as the tags expect. */
    public ILocale getLocale() {
        if (locale == null)
            throw new IllegalStateException("Item " + key + " has no locale");
        return locale;
    }

    public Date getSignoffDate() {
        return signoffDate;
    }

    public ItemVersionData[] getHistory() {
        return history.toArray(new ItemVersionData[history.size()]);
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setThreadable(boolean threadable) {
        this.threadable = threadable;
    }

    public void setSignoffDate(Date signoffDate) {
        this.signoffDate = signoffDate;
    }

    /** Reads length bytes (all of them when length is negative) as the item's new binary. */
    public void setBinaryContent(InputStream in, int length) throws ResourceException, IOException {
        if (before == null && !isNew)
            throw new IllegalStateException("Item " + key + " is not being edited");
        if (!type.binary)
            throw new ResourceException("Type " + type.name + " is not binary");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (length < 0 || out.size() < length)
            && (n = in.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - out.size()))) > 0;)
            out.write(buffer, 0, n);
        if (length >= 0 && out.size() < length)
            throw new IOException("Binary content ends after " + out.size() + " of " + length + " bytes");
        binary = out.toByteArray();
    }

    public void setBinaryContent(InputStream in, byte[] terminator) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < terminator.length) {
            int b = in.read();
            if (b < 0)
                throw new IOException("Binary content ends before its terminator");
            data.write(b);
            if (b == (terminator[matched] & 0xff)) {
                matched++;
            } else {
                matched = b == (terminator[0] & 0xff) ? 1 : 0;
            }
        }
        byte[] all = data.toByteArray();
        binary = Arrays.copyOf(all, all.length - terminator.length);
    }

    public void setCollectionKey(CollectionKey key) throws ResourceException {
        collection = content.collections.get(Integer.valueOf(key.getIntKey()));
        if (collection == null)
            throw new ResourceException("No collection " + key);
    }

    public void setLocale(LocaleKey key) throws ResourceException {
        locale = content.locales.get(Integer.valueOf(key.getIntKey()));
        if (locale == null)
            throw new ResourceException("No locale " + key);
    }

    /** System ids of the related, inline and translated items, in stored order. */
    final List<Integer> related = new ArrayList<Integer>();
    final List<Integer> inlines = new ArrayList<Integer>();
    final List<Integer> translations = new ArrayList<Integer>();

    public ILink[] getRelatedItems(String type, String sortField, boolean reversed, Integer number, String view) throws ResourceException {
        return choose(childLinks(related), false, type, sortField, reversed, number);
    }

    public ILink[] getRelatedParentItems(String type, String sortField, boolean reversed, Integer number, String view) throws ResourceException {
        return choose(parentLinks(item -> item.related), true, type, sortField, reversed, number);
    }

    public ILink[] getInlineItems(String type, String sortField, boolean reversed, Integer number, String view) throws ResourceException {
        return choose(childLinks(inlines), false, type, sortField, reversed, number);
    }

    public ILink[] getInlineParentItems(String type, String sortField, boolean reversed, Integer number, String view) throws ResourceException {
        return choose(parentLinks(item -> item.inlines), true, type, sortField, reversed, number);
    }

    public ILink[] getRelations() {
        return toArray(childLinks(related));
    }

    public ILink[] getInlines() {
        return toArray(childLinks(inlines));
    }

    public ILink[] getTranslations() {
        return toArray(childLinks(translations));
    }

    public void addRelatedItem(IItem child) throws LockException {
        addChild(related, child);
    }

    public void removeRelatedItem(IItem child) throws ResourceException, LockException {
        removeChild(related, child);
    }

    public void addInlineItem(IItem child) throws LockException {
        addChild(inlines, child);
    }

    public void removeInlineItem(IItem child) throws ResourceException, LockException {
        removeChild(inlines, child);
    }

    public void addTranslation(IItem child) throws LockException {
        addChild(translations, child);
    }

    public void removeTranslation(IItem child) throws ResourceException, LockException {
        removeChild(translations, child);
    }

    public IType[] getAttachableTypes() {
        return type.types(type.attachableTypes);
    }

    public Map getContainedItems() {
        Map<String, IItem> found = new LinkedHashMap<String, IItem>();
        for (Map.Entry<String, Integer> e : contained.entrySet())
            if (content.items.containsKey(e.getValue()))
                found.put(e.getKey(), content.items.get(e.getValue()));
        return found;
    }

    public void addContainedItem(String linkName, IItem item) throws LockException {
        mustBeEdited();
        contained.put(linkName, Integer.valueOf(item.getKey().getIntKey()));
    }

    private void mustBeEdited() throws LockException {
        if (before == null && !isNew)
            throw new LockException("Item " + key + " is not being edited");
    }

    private void addChild(List<Integer> children, IItem child) throws LockException {
        mustBeEdited();
        Integer id = Integer.valueOf(child.getKey().getIntKey());
        if (!children.contains(id))
            children.add(id);
    }

    private void removeChild(List<Integer> children, IItem child) throws ResourceException, LockException {
        mustBeEdited();
        if (!children.remove(Integer.valueOf(child.getKey().getIntKey())))
            throw new ResourceException("Item " + child.getKey() + " is no child of item " + key);
    }

    /** The children, relations, inlines and translations of the other item (see copyFrom). */
    private void copyChildrenFrom(StoredItem other) {
        contained.clear();
        contained.putAll(other.contained);
        related.clear();
        related.addAll(other.related);
        inlines.clear();
        inlines.addAll(other.inlines);
        translations.clear();
        translations.addAll(other.translations);
    }

    private List<ILink> childLinks(List<Integer> ids) {
        List<ILink> links = new ArrayList<ILink>();
        for (Integer id : ids)
            if (content.items.containsKey(id))
                links.add(new StoredLink(this, content.items.get(id)));
        return links;
    }

    /** Links from every stored item whose list (given by the function) holds this item. */
    private List<ILink> parentLinks(java.util.function.Function<StoredItem, List<Integer>> list) {
        List<ILink> links = new ArrayList<ILink>();
        Integer id = Integer.valueOf(key.getIntKey());
        for (StoredItem parent : content.items.values())
            if (list.apply(parent).contains(id))
                links.add(new StoredLink(parent, this));
        return links;
    }

    /**
     * The links whose item (the parent or the child) is of the named type (null: all), sorted by
     * name, simplename, itemid or updatedate (null: stored order), at most number of them.
     */
    private static ILink[] choose(List<ILink> links, boolean parents, String type, String sortField, boolean reversed, Integer number)
        throws ResourceException {
        java.util.function.Function<ILink, StoredItem> itemOf = link -> parents ? ((StoredLink) link).parent : ((StoredLink) link).child;
        List<ILink> chosen = new ArrayList<ILink>();
        for (ILink link : links)
            if (type == null || itemOf.apply(link).type.name.equals(type))
                chosen.add(link);
        if (sortField != null) {
            java.util.Comparator<ILink> order;
            if (sortField.equals("name"))
                order = java.util.Comparator.comparing(link -> String.valueOf(itemOf.apply(link).fullName));
            else if (sortField.equals("simplename"))
                order = java.util.Comparator.comparing(link -> String.valueOf(itemOf.apply(link).simpleName));
            else if (sortField.equals("itemid"))
                order = java.util.Comparator.comparing(link -> Integer.valueOf(itemOf.apply(link).key.getIntKey()));
            else if (sortField.equals("updatedate"))
                order = java.util.Comparator.comparing(link -> itemOf.apply(link).updateDate);
            else
                throw new ResourceException("The stand-in server cannot sort by " + sortField);
            chosen.sort(reversed ? order.reversed() : order);
        }
        if (number != null && number.intValue() < chosen.size())
            chosen = chosen.subList(0, Math.max(0, number.intValue()));
        return toArray(chosen);
    }

    private static ILink[] toArray(List<ILink> links) {
        return links.toArray(new ILink[links.size()]);
    }

    /**
     * Read off the stored bytes: the content type and length, and for an image that the JDK can
     * read its width and height in pixels.
     */
    public Map<String, String> getMetadata() throws ResourceException {
        Map<String, String> metadata = new LinkedHashMap<String, String>();
        if (!type.binary || binary == null)
            return metadata;
        metadata.put("contentType", type.mediaType);
        metadata.put("contentLength", String.valueOf(binary.length));
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(binary));
            if (image != null) {
                metadata.put("width", String.valueOf(image.getWidth()));
                metadata.put("height", String.valueOf(image.getHeight()));
            }
        } catch (IOException e) {
            throw new ResourceException("Cannot read the binary of item " + key + ": " + e);
        }
        return metadata;
    }

    static final String LINK_REFERENCE = "/_$link-ref:'";
    static final String LINK_REFERENCE_END = "'_";
    /** How date fields are held, as in the content file. */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public String getFieldValue(String fieldName, boolean resolveLinks) throws ResourceException {
        return getFieldValue(fieldName, resolveLinks, false);
    }

    public String getFieldValue(String fieldName, boolean resolveLinks, boolean keepReferences) throws ResourceException {
        String value = getFieldValue(fieldName);
        if (value == null || !resolveLinks)
            return value;
        StringBuilder out = new StringBuilder();
        int at = 0;
        for (int start; (start = value.indexOf(LINK_REFERENCE, at)) >= 0;) {
            int end = value.indexOf(LINK_REFERENCE_END, start + LINK_REFERENCE.length());
            if (end < 0)
                break;
            end += LINK_REFERENCE_END.length();
            String url = linkedUrl(value.substring(start + LINK_REFERENCE.length(), end - LINK_REFERENCE_END.length()));
            out.append(value, at, start);
            // A reference to no item (or to one bound nowhere) stays as it is.
            if (keepReferences || url == null)
                out.append(value, start, end);
            if (url != null)
                out.append(url);
            at = end;
        }
        return out.append(value.substring(at)).toString();
    }

    private String linkedUrl(String id) {
        try {
            StoredItem item = content.items.get(Integer.valueOf(id));
            return item == null ? null : item.getUrl();
        } catch (NumberFormatException e) {
            return null;
        } catch (ResourceException e) {
            return null;
        }
    }

    public Date getDateFieldValue(String fieldName) throws ResourceException {
        String value = getFieldValue(fieldName);
        if (value == null)
            throw new IllegalStateException("Field " + fieldName + " of item " + key + " holds no date");
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            throw new ResourceException("Field " + fieldName + " of item " + key + " holds no date: " + value);
        }
    }

    public void setFieldValue(String fieldName, String value) throws ResourceException, LockException {
        getFieldValue(fieldName);
        if (before == null && !isNew)
            throw new LockException("Item " + key + " is not being edited");
        fields.put(fieldName, value);
    }

    public void setDateFieldValue(String fieldName, Date value) throws ResourceException, LockException {
        setFieldValue(fieldName, new SimpleDateFormat(DATE_FORMAT).format(value));
    }

    public void removeField(String fieldName) throws ResourceException, LockException {
        getFieldValue(fieldName);
        if (before == null && !isNew)
            throw new LockException("Item " + key + " is not being edited");
        fields.remove(fieldName);
    }

    /** Binding ("item:<id>") to the id of the view it uses; absent: the site's default view. */
    final Map<String, Integer> bindingViews = new HashMap<String, Integer>();

    StoredView bindingView(String binding) {
        Integer view = bindingViews.get(binding);
        return view == null ? site.defaultView : content.views.get(view);
    }

    public IStructure[] getBranches(Integer depth) {
        List<IStructure> branches = new ArrayList<IStructure>();
        addBranches(branches, 0, depth == null ? Integer.MAX_VALUE : depth.intValue());
        return branches.toArray(new IStructure[branches.size()]);
    }

    void addBranches(List<IStructure> branches, int level, int depth) {
        branches.add(new StoredStructure(this, level));
        if (level < depth)
            for (IItem child : content.boundUnder("item:" + key.getIntKey()))
                ((StoredItem) child).addBranches(branches, level + 1, depth);
    }

    public int getBoundItemsTotal(String view, ItemFilter filter) {
        return ItemListing.matching(content, "item:" + key.getIntKey(), view, filter).size();
    }

    public ILink[] getBindings() {
        if (isNew)
            throw new IllegalStateException("A new item has no bindings until it is saved");
        List<ILink> links = new ArrayList<ILink>();
        for (String binding : bindings)
            if (binding.startsWith("item:")) {
                StoredItem parent = content.items.get(Integer.valueOf(binding.substring(5)));
                if (parent != null)
                    links.add(new StoredLink(parent, this));
            }
        return links.toArray(new ILink[links.size()]);
    }

    public boolean isRoot() {
        return !bindings.isEmpty() && bindings.get(0).startsWith("host:");
    }

    public String getPath() {
        return path();
    }

    /** The searchable fields of the types of the item and the items below it. */
    public IFieldDef[] getSearchFields() {
        Set<IFieldDef> fields = new LinkedHashSet<IFieldDef>();
        for (IStructure below : getBranches(null))
            for (StoredFieldDef field : ((StoredItem) below.getItem()).type.fieldDefs)
                if (field.searchable)
                    fields.add(field);
        return fields.toArray(new IFieldDef[fields.size()]);
    }

    /** Index id to the values the item carries, in the order they were set. */
    final Map<Integer, List<ValidIndexValue>> indexValues = new LinkedHashMap<Integer, List<ValidIndexValue>>();

    public IIndex[] getAvailableIndexes() {
        return type.indexes.toArray(new IIndex[type.indexes.size()]);
    }

    public IIndex[] getIndexesPermittedOnChildren() {
        return type.childIndexes.toArray(new IIndex[type.childIndexes.size()]);
    }

    public ValidIndexValue[] getIndexValues(IndexKey index) throws ResourceException {
        List<ValidIndexValue> values = indexValues.get(Integer.valueOf(storedIndex(index).key.getIntKey()));
        return values == null ? new ValidIndexValue[0] : values.toArray(new ValidIndexValue[values.size()]);
    }

    public void setIndexValue(IndexKey index, String value) throws ResourceException {
        StoredIndex stored = editableIndex(index);
        ValidIndexValue valid = stored.find(value);
        if (valid == null)
            throw new ResourceException("Index " + stored.name + " has no value " + value);
        List<ValidIndexValue> values = indexValues.get(Integer.valueOf(index.getIntKey()));
        if (values == null)
            indexValues.put(Integer.valueOf(index.getIntKey()), values = new ArrayList<ValidIndexValue>());
        if (!stored.multiple)
            values.clear();
        if (!values.contains(valid))
            values.add(valid);
    }

    public void clearIndexValues(IndexKey index) throws ResourceException {
        editableIndex(index);
        indexValues.remove(Integer.valueOf(index.getIntKey()));
    }

    private StoredIndex storedIndex(IndexKey index) throws ResourceException {
        StoredIndex stored = content.indexes.get(Integer.valueOf(index.getIntKey()));
        if (stored == null)
            throw new ResourceException("No index " + index);
        return stored;
    }

    /** An index of the item's type, when the item is being edited. */
    private StoredIndex editableIndex(IndexKey index) throws ResourceException {
        if (before == null && !isNew)
            throw new IllegalStateException("Item " + key + " is not being edited");
        StoredIndex stored = storedIndex(index);
        if (!type.indexes.contains(stored))
            throw new ResourceException("Type " + type.name + " takes no values of index " + stored.name);
        return stored;
    }

    public IGist[] getGists(boolean showParagraphs, int numParagraphs, int maxPercent, int scope, IFieldDef[] fields)
            throws AuthorizationException, ResourceException {
        return ItemDigest.gists(this, showParagraphs, numParagraphs, maxPercent, scope, fields);
    }

    public ITheme[] getThemes(boolean showFullThemes, int numThemes, int scope, IFieldDef[] fields)
            throws AuthorizationException, ResourceException {
        return ItemDigest.themes(this, showFullThemes, numThemes, scope, fields);
    }

    public ItemTree getThreads(int depth) {
        return tree(null, depth, true);
    }

    /**
     * The tree under this item below parent (null: the top), depth levels down (-1: all); for
     * threads only threadable items at the top, further down every reply.
     */
    ItemTree tree(ItemTree parent, int depth, boolean threads) {
        List<IItem> children = new ArrayList<IItem>();
        if (depth != 0)
            for (IItem child : content.boundUnder("item:" + key.getIntKey()))
                if (!threads || parent != null || ((StoredItem) child).threadable)
                    children.add(child);
        ItemTree tree = new ItemTree(this, children.toArray(new IItem[children.size()]), parent);
        for (IItem child : children)
            ((StoredItem) child).tree(tree, depth - 1, threads);
        return tree;
    }

    public String getAuditDescription() {
        return auditDescription;
    }

    public synchronized void delete(boolean permanent) throws ResourceException, LockException {
        checkUnlocked();
        content.items.remove(Integer.valueOf(key.getIntKey()));
    }

    /**
     * The server refuses to save an item whose simple name another item bound in the same place
     * (its primary binding) already has; the message carries the marker SIMPLE_NAME_VIOLATION.
     */
    private void checkSimpleNameFree() throws ResourceException {
        if (bindings.isEmpty() || simpleName == null)
            return;
        for (StoredItem other : content.items.values())
            if (other != this && other.key.getIntKey() != key.getIntKey() && simpleName.equals(other.simpleName)
                && !other.bindings.isEmpty() && other.bindings.get(0).equals(bindings.get(0)))
                throw new ResourceException("Item " + key + ": SIMPLE_NAME_VIOLATION, " + simpleName + " is in use there");
    }
}
