/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ItemKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import java.util.Date;

public interface IItem {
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
}
