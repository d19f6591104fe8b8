/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes.searching;

import com.brimeria.datatypes.FieldDefKey;
import java.io.Serializable;

/** Text in the named fields, or in the fields with the keys. */
public class FieldSearchCriterion implements ICriterion, Serializable {
    private final String[] fieldNames;
    private final FieldDefKey[] fieldKeys;
    private final String expression;

    /** nameType 1: variable names, 0: full names (the stand-in's fields have one name). */
    public FieldSearchCriterion(String[] fieldNames, String expression, int nameType, int operator, int parseMethod) {
        this.fieldNames = fieldNames;
        this.fieldKeys = null;
        this.expression = expression;
    }

    public FieldSearchCriterion(FieldDefKey[] fieldKeys, String expression, int operator, int parseMethod) {
        this.fieldNames = null;
        this.fieldKeys = fieldKeys;
        this.expression = expression;
    }

    /** Null when the criterion names its fields by key. */
    public String[] getFieldNames() {
        return fieldNames;
    }

    /** Null when the criterion names its fields by name. */
    public FieldDefKey[] getFieldKeys() {
        return fieldKeys;
    }

    public String getExpression() {
        return expression;
    }
}
