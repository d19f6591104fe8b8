/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** An item under which items of a type may be bound. */
public interface IAttachPoint {
    ItemKey getItemKey();

    IItem getItem() throws AuthorizationException, ResourceException;

    /** True when items of the type must be bound here. */
    boolean isMandatory();

    /** True when the binding here is the item's primary one. */
    boolean isPrimary();

    /** The view the binding here uses; null: the binding may choose. */
    ViewKey getViewKey();
}
