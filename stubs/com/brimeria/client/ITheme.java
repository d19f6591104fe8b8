/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** A theme of an item: an index value that the item or the items above it carry. */
public interface ITheme {
    String getTheme() throws AuthorizationException, ResourceException;

    /** How many of the item and the items above it carry the theme. */
    int getWeight() throws AuthorizationException, ResourceException;

    /** 1: found in the item's name, 2: found in one field, 4: any. */
    int getScope() throws AuthorizationException, ResourceException;

    /** The field the theme was found in; null unless the scope is 2. */
    IFieldDef getFieldDefinition() throws AuthorizationException, ResourceException;

    /** The broader themes: the index the value belongs to (full themes only). */
    ITheme[] getParents();
}
