/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.FieldDefKey;

/** A field of a type. */
public interface IFieldDef {
    FieldDefKey getKey();

    String getFullName();

    String getVariableName();

    boolean isSearchable();

    IType getType();
}
