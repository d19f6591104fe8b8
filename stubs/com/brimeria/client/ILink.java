/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** A binding of a child item under a parent item. */
public interface ILink {
    IItem getParentItem() throws AuthorizationException, ResourceException;

    IItem getChildItem() throws AuthorizationException, ResourceException;

    /** The view the child is bound in. */
    ViewKey getViewKey();

    /** 0: the child's primary binding; 1: any other. */
    int getLinkTypeId();
}
