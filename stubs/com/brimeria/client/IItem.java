/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ImageManipulation;
import com.brimeria.datatypes.CollectionKey;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.ItemVersionData;
import com.brimeria.datatypes.LocaleKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.LockException;
import java.util.Map;
import com.brimeria.datatypes.IndexKey;
import com.brimeria.datatypes.ValidIndexValue;

public interface IItem extends IEditable {
    ItemKey getKey();

    IType getType() throws AuthorizationException, ResourceException;

    ISite getSite() throws AuthorizationException, ResourceException;

    String getSimpleName() throws AuthorizationException, ResourceException;

    String getFullName() throws AuthorizationException, ResourceException;

    Date getUpdateDate() throws AuthorizationException, ResourceException;

    /** The value of the named field; a field the item's type does not define is a ResourceException. */
    String getFieldValue(String fieldName) throws AuthorizationException, ResourceException;

    /** The item held under the link name; ContainedLinkResourceException when there is none. */
    IItem getContainedItem(String linkName) throws AuthorizationException, ResourceException;

    /** Seconds a private cache may keep the item's binary; 0: none. */
    int getCacheTime() throws AuthorizationException, ResourceException;

    /** Seconds a shared cache may keep the item's binary; 0: none. */
    int getPublicCacheTime() throws AuthorizationException, ResourceException;

    int getVersion() throws AuthorizationException, ResourceException;

    /** Goes up by one with each saved change. */
    int getRevision() throws AuthorizationException, ResourceException;

    BinaryContent getBinaryContent() throws AuthorizationException, ResourceException;

    /** The binary image changed as the manipulation says; the stored binary stays as it is. */
    BinaryContent getBinaryContent(ImageManipulation manipulation) throws AuthorizationException, ResourceException;

    IItem getParent() throws AuthorizationException, ResourceException;

    /** The items bound under this one (depth levels; the flag asks for all of their bindings). */
    ItemTree getStructure(int depth, boolean allBindings) throws AuthorizationException, ResourceException;

    void edit() throws AuthorizationException, ResourceException, LockException;

    void saveChanges() throws AuthorizationException, ResourceException, LockException;

    void abandonChanges() throws AuthorizationException, ResourceException;

    void setAuditDescription(String description) throws AuthorizationException, ResourceException;

    void bindToHost(IHost host, boolean primary) throws AuthorizationException, ResourceException;

    void bindToItem(ItemKey parent, boolean primary, ViewKey view) throws AuthorizationException, ResourceException;

    void unbindFromItem(ItemKey parent) throws AuthorizationException, ResourceException;

    void clearBindings() throws AuthorizationException, ResourceException;

    void removeContainedItem(String linkName) throws AuthorizationException, ResourceException;

    void deleteAllVersions(boolean permanent) throws AuthorizationException, ResourceException;

    ITypeStatus getTypeStatus() throws AuthorizationException, ResourceException;

    IItem signOff(String auditNote) throws AuthorizationException, ResourceException, LockException;

    IItem reject(String auditNote) throws AuthorizationException, ResourceException, LockException;

    void revert(int version, String auditNote) throws AuthorizationException, ResourceException, LockException;

    IItem getOriginal() throws AuthorizationException, ResourceException;

    ILock getLock() throws AuthorizationException, ResourceException;

    IHost getHost() throws AuthorizationException, ResourceException;

    /** "//host:port/path", the address the item is delivered at. */
    String getUrl() throws AuthorizationException, ResourceException;

    /** The links to the items bound under this one (in stored order; the callers pass a null last argument). */
    ILink[] getBoundItems(String sortField, boolean reversed, String view, ItemFilter filter, Object range) throws AuthorizationException, ResourceException;

    /** True until a created item is first saved; such an item has no key yet. */
    boolean isNew();

    String getLastAuthorName() throws AuthorizationException, ResourceException;

    String getComment() throws AuthorizationException, ResourceException;

    boolean isThreadable() throws AuthorizationException, ResourceException;

    ICollection getCollection() throws AuthorizationException, ResourceException;

    ILocale getLocale() throws AuthorizationException, ResourceException;

    Date getSignoffDate() throws AuthorizationException, ResourceException;

    /** The saved versions, oldest first. */
    ItemVersionData[] getHistory() throws AuthorizationException, ResourceException;

    void setFullName(String fullName) throws AuthorizationException, ResourceException;

    void setSimpleName(String simpleName) throws AuthorizationException, ResourceException;

    void setComment(String comment) throws AuthorizationException, ResourceException;

    void setThreadable(boolean threadable) throws AuthorizationException, ResourceException;

    void setSignoffDate(Date signoffDate) throws AuthorizationException, ResourceException;

    void setBinaryContent(InputStream in, int length) throws AuthorizationException, ResourceException, IOException;

    /** Reads the binary content up to (and consuming) the terminator bytes. */
    void setBinaryContent(InputStream in, byte[] terminator) throws AuthorizationException, ResourceException, IOException;

    void setCollectionKey(CollectionKey key) throws AuthorizationException, ResourceException;

    void setLocale(LocaleKey key) throws AuthorizationException, ResourceException;

    /** The links to the items related to this one, of the named type (null: all) sorted by the field (null: stored order), at most number (null: all); the view is not used. */
    ILink[] getRelatedItems(String type, String sortField, boolean reversed, Integer number, String view) throws AuthorizationException, ResourceException;

    /** The links from the items that relate to this one (their parent item), chosen as in getRelatedItems. */
    ILink[] getRelatedParentItems(String type, String sortField, boolean reversed, Integer number, String view) throws AuthorizationException, ResourceException;

    ILink[] getInlineItems(String type, String sortField, boolean reversed, Integer number, String view) throws AuthorizationException, ResourceException;

    ILink[] getInlineParentItems(String type, String sortField, boolean reversed, Integer number, String view) throws AuthorizationException, ResourceException;

    /** All relation links of the item, in stored order. */
    ILink[] getRelations() throws AuthorizationException, ResourceException;

    ILink[] getInlines() throws AuthorizationException, ResourceException;

    ILink[] getTranslations() throws AuthorizationException, ResourceException;

    /** The item must be being edited (edit or createItem) to change its children. */
    void addRelatedItem(IItem child) throws AuthorizationException, ResourceException, LockException;

    void removeRelatedItem(IItem child) throws AuthorizationException, ResourceException, LockException;

    void addInlineItem(IItem child) throws AuthorizationException, ResourceException, LockException;

    void removeInlineItem(IItem child) throws AuthorizationException, ResourceException, LockException;

    void addTranslation(IItem child) throws AuthorizationException, ResourceException, LockException;

    void removeTranslation(IItem child) throws AuthorizationException, ResourceException, LockException;

    /** The types of item that may be attached to this one (its type's attachable types). */
    IType[] getAttachableTypes() throws AuthorizationException, ResourceException;

    /** Link name to contained item, in stored order. */
    Map getContainedItems() throws AuthorizationException, ResourceException;

    void addContainedItem(String linkName, IItem item) throws AuthorizationException, ResourceException, LockException;

    /** What the server reads off the item's binary: name to value (an empty map when it holds none). */
    java.util.Map<String, String> getMetadata() throws AuthorizationException, ResourceException;

    /**
     * The value of the named field. With resolveLinks each link reference in it,
     * "/_$link-ref:'<item id>'_", is replaced by the URL of that item.
     */
    String getFieldValue(String fieldName, boolean resolveLinks) throws AuthorizationException, ResourceException;

    /** As getFieldValue(fieldName, resolveLinks), but with keepReferences each resolved URL keeps its link reference in front. */
    String getFieldValue(String fieldName, boolean resolveLinks, boolean keepReferences) throws AuthorizationException, ResourceException;

    /** The date a date field holds; IllegalStateException when it holds none. */
    Date getDateFieldValue(String fieldName) throws AuthorizationException, ResourceException;

    /** The item must be being edited (edit) or new. */
    void setFieldValue(String fieldName, String value) throws AuthorizationException, ResourceException, LockException;

    void setDateFieldValue(String fieldName, Date value) throws AuthorizationException, ResourceException, LockException;

    void removeField(String fieldName) throws AuthorizationException, ResourceException, LockException;

    /** The item (level 0) and the items bound under it, depth first, down to depth levels (null: all). */
    IStructure[] getBranches(Integer depth) throws AuthorizationException, ResourceException;

    /** How many links getBoundItems would give without the filter's number and start. */
    int getBoundItemsTotal(String view, ItemFilter filter) throws AuthorizationException, ResourceException;

    /** The links to the items this one is bound under, the primary one first. */
    ILink[] getBindings() throws AuthorizationException, ResourceException;

    /** True when the item's primary binding is to a host. */
    boolean isRoot() throws AuthorizationException, ResourceException;

    /** The simple names down the primary bindings from the host, "/"-separated. */
    String getPath() throws AuthorizationException, ResourceException;

    /** The searchable fields of the types of this item and the items below it. */
    IFieldDef[] getSearchFields() throws AuthorizationException, ResourceException;

    /** The indexes the item may carry values of. */
    IIndex[] getAvailableIndexes() throws AuthorizationException, ResourceException;

    /** The indexes the items bound under this one may carry values of. */
    IIndex[] getIndexesPermittedOnChildren() throws AuthorizationException, ResourceException;

    /** The audit description that the next saveChanges records; null when none is set. */
    String getAuditDescription() throws AuthorizationException, ResourceException;

    /** Deletes the item (the stand-in keeps no recycle bin, so permanent or not it is gone). */
    void delete(boolean permanent) throws AuthorizationException, ResourceException, LockException;

    /** The values of the index that the item carries, in the order they were set. */
    ValidIndexValue[] getIndexValues(IndexKey index) throws AuthorizationException, ResourceException;

    /** Adds the value with that text (replacing the one before when the index allows one only); the item must be being edited. */
    void setIndexValue(IndexKey index, String value) throws AuthorizationException, ResourceException, LockException;

    void clearIndexValues(IndexKey index) throws AuthorizationException, ResourceException, LockException;

    /** The leading words of the item's name, fields or text (scope 1, 2, 4); fields null: the type's searchable fields. */
    IGist[] getGists(boolean showParagraphs, int numParagraphs, int maxPercent, int scope, IFieldDef[] fields)
        throws AuthorizationException, ResourceException;

    /** The index values that the item and the items above it carry, heaviest first. */
    ITheme[] getThemes(boolean showFullThemes, int numThemes, int scope, IFieldDef[] fields)
        throws AuthorizationException, ResourceException;

    /** The threadable items bound under this one and the replies bound under them, depth levels down (-1: all). */
    ItemTree getThreads(int depth) throws AuthorizationException, ResourceException;
}
