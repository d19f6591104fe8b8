/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.FieldDefKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** The definition of one field of a content type. */
public interface IFieldDef {
    /** The name the field is stored and asked for under. */
    String getVariableName() throws AuthorizationException, ResourceException;

    /** The name shown to people. */
    String getFullName() throws AuthorizationException, ResourceException;

    /** 1 text, 2 whole number, 3 date, 7 markup. */
    int getFieldType() throws AuthorizationException, ResourceException;

    /** The longest value allowed (for a whole number, the largest); 0: no limit. */
    int getMaxLength() throws AuthorizationException, ResourceException;

    boolean isMandatory() throws AuthorizationException, ResourceException;

    boolean isEditable() throws AuthorizationException, ResourceException;

    boolean isSearchable() throws AuthorizationException, ResourceException;

    /** null when the field has none. */
    String getHelpText() throws AuthorizationException, ResourceException;

    /** The only values the field may take, in order; empty when any value may be given. */
    ValidFieldDefValue[] getValidFieldValues();

    FieldDefKey getKey();

    IType getType();
}
