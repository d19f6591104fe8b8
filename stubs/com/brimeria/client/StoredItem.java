/* Stand-in for the content server: an item record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ImageManipulation;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.ContainedLinkResourceException;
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

    public synchronized void edit() {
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

    public void deleteAllVersions(boolean permanent) {
        content.items.remove(Integer.valueOf(key.getIntKey()));
    }

    public ITypeStatus getTypeStatus() throws ResourceException {
        throw noWorkflow();
    }

    public IItem signOff(String auditNote) throws ResourceException {
        throw noWorkflow();
    }

    public IItem reject(String auditNote) throws ResourceException {
        throw noWorkflow();
    }

    public void revert(int version, String auditNote) throws ResourceException {
        throw noWorkflow();
    }

    public IItem getOriginal() throws ResourceException {
        throw noWorkflow();
    }

    public ILock getLock() throws ResourceException {
        throw noWorkflow();
    }

    private ResourceException noWorkflow() {
        return new ResourceException("The stand-in server keeps no statuses, versions or locks for item " + key);
    }
}
