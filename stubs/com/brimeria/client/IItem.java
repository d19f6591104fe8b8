/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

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

    IHost getHost() throws AuthorizationException, ResourceException;

    /** "//host:port/path", the address the item is delivered at. */
    String getUrl() throws AuthorizationException, ResourceException;

    /** The item this one is bound under; null when it is bound straight to a host. */
    IItem getParent() throws AuthorizationException, ResourceException;

    /** The links to the items bound under this one (in stored order; the callers pass a null last argument). */
    ILink[] getBoundItems(String sortField, boolean reversed, String view, ItemFilter filter, Object range) throws AuthorizationException, ResourceException;

    /** True until a created item is first saved; such an item has no key yet. */
    boolean isNew();

    /** Locks the item for changes; saveChanges or abandonChanges ends the edit. */
    void edit() throws LockException, AuthorizationException, ResourceException;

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
}
