/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** The leading words of an item's text. */
public interface IGist {
    String getGist() throws AuthorizationException, ResourceException;

    /** 1: the item's name, 2: one field, 4: the item's free text. */
    int getScope() throws AuthorizationException, ResourceException;

    /** The field the gist was taken from; null unless the scope is 2. */
    IFieldDef getFieldDefinition() throws AuthorizationException, ResourceException;
}
