/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** A field of a type. */
public interface IFieldDef {
    /** The name the field's value is stored under. */
    String getVariableName() throws AuthorizationException, ResourceException;

    String getFullName() throws AuthorizationException, ResourceException;
}
