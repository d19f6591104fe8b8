/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

public interface IHost extends IEditable {
    HostKey getKey();

    String getProperty(String name) throws AuthorizationException, ResourceException;

    ISite getSite() throws AuthorizationException, ResourceException;

    String getName() throws AuthorizationException, ResourceException;

    /** The items bound to the host (depth levels). */
    ItemTree getStructure(int depth) throws AuthorizationException, ResourceException;

    /** The item at path (a "/"-path on this host, or a full "//host/path" URL). */
    IItem getItem(String path) throws AuthorizationException, ResourceException;

    /** The items bound straight to this host (in stored order; the callers pass a null last argument). */
    IItem[] getUnBoundItems(String sortField, boolean reversed, ItemFilter filter, Object range) throws AuthorizationException, ResourceException;

    /** How many items getUnBoundItems would give without the filter's number and start. */
    int getUnBoundItemsTotal(ItemFilter filter) throws AuthorizationException, ResourceException;

    /** The first item bound straight to the host; null when there is none. */
    IItem getRootItem() throws AuthorizationException, ResourceException;
}
