/* Stand-in for the content server: an item record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ImageManipulation;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.ContainedLinkResourceException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

    int cacheTime;
    int publicCacheTime;
    int version = 1;
    int revision = 1;
    /** The stored binary; null for an item of a type that is not binary or has none yet. */
    byte[] binary;
    /** The binary of the change in progress (edit to saveChanges or abandonChanges). */
    private byte[] pendingBinary;
    private boolean editing;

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

    public synchronized void edit() throws LockException {
        checkUnlocked();
        editing = true;
        pendingBinary = null;
    }

    public synchronized void setBinaryContent(InputStream in, int length) throws ResourceException {
        if (!editing)
            throw new IllegalStateException("Item " + key + " is not being edited");
        if (!type.binary)
            throw new ResourceException("Type " + type.name + " is not binary");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (length < 0 || out.size() < length)
                && (n = in.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - out.size()))) > 0;)
                out.write(buffer, 0, n);
            if (length >= 0 && out.size() < length)
                throw new ResourceException("The binary ended after " + out.size() + " of " + length + " bytes");
            pendingBinary = out.toByteArray();
        } catch (IOException e) {
            throw new ResourceException("Cannot read the binary: " + e);
        }
    }

    /** Stores the change as a new revision, updated now. */
    public synchronized void saveChanges() {
        if (!editing)
            throw new IllegalStateException("Item " + key + " is not being edited");
        if (pendingBinary != null)
            binary = pendingBinary;
        revision++;
        updateDate = new Date();
        abandonChanges();
    }

    public synchronized void abandonChanges() {
        editing = false;
        pendingBinary = null;
    }

    /** Rules of the branch at this item: view name to the users who may use it here and below. */
    final Map<String, Set<String>> access = new HashMap<String, Set<String>>();
    String auditDescription;

    public IItem getParent() {
        for (String binding : bindings)
            if (binding.startsWith("item:"))
                return content.items.get(Integer.valueOf(binding.substring(5)));
        return null;
    }

    public ItemTree getStructure(int depth, boolean allBindings) {
        return new ItemTree(content.boundUnder("item:" + key.getIntKey()));
    }

    public void setAuditDescription(String description) {
        auditDescription = description;
    }

    public void bindToHost(IHost host, boolean primary) {
        bind("host:" + host.getKey().getIntKey(), primary);
    }

    public void bindToItem(ItemKey parent, boolean primary, ViewKey view) {
        bind("item:" + parent.getIntKey(), primary);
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

    public synchronized void deleteAllVersions(boolean permanent) throws ResourceException {
        if (lockedBy != null)
            throw new ResourceException("Item " + key + " is locked by " + lockedBy);
        content.items.remove(Integer.valueOf(key.getIntKey()));
    }

    public ITypeStatus getTypeStatus() throws ResourceException {
        if (type.workflow.isEmpty())
            throw new ResourceException("Type " + type.name + " has no workflow");
        return new StoredTypeStatus(type, statusIndex);
    }

    /** Moves the item to the next status of its type's workflow. */
    public synchronized IItem signOff(String auditNote) throws ResourceException, LockException {
        return moveTo(((StoredTypeStatus) getTypeStatus()).getNextTypeStatus(), auditNote);
    }

    /** Moves the item back to the status before this one. */
    public synchronized IItem reject(String auditNote) throws ResourceException, LockException {
        return moveTo(((StoredTypeStatus) getTypeStatus()).getRejectTypeStatus(), auditNote);
    }

    private IItem moveTo(StoredTypeStatus status, String auditNote) throws ResourceException, LockException {
        checkUnlocked();
        if (status == null)
            throw new ResourceException("Item " + key + " has no status to move to");
        statusIndex = status.index;
        auditDescription = auditNote;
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
        auditDescription = auditNote;
        updateDate = new Date();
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
    }

    /** The index of the item's status in its type's workflow. */
    int statusIndex;
    /** The user who holds the item locked; null when nobody does. */
    String lockedBy;
    /** The fields of the earlier versions, by version number. */
    final Map<Integer, Map<String, String>> versions = new HashMap<Integer, Map<String, String>>();
}
