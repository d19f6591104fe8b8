/* Stand-in for the content server: a field definition of a content type. Not the real product. */
package com.brimeria.client;

import java.util.ArrayList;
import java.util.List;

public class StoredFieldDef implements IFieldDef {
    final String variableName;
    String fullName;
    int fieldType = 1;
    int maxLength;
    boolean mandatory;
    boolean editable = true;
    boolean searchable = true;
    String helpText;
    final List<ValidFieldDefValue> validValues = new ArrayList<ValidFieldDefValue>();

    StoredFieldDef(String variableName) {
        this.variableName = variableName;
        this.fullName = variableName;
    }

    public String getVariableName() {
        return variableName;
    }

    public String getFullName() {
        return fullName;
    }

    public int getFieldType() {
        return fieldType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public String getHelpText() {
        return helpText;
    }

    public ValidFieldDefValue[] getValidFieldValues() {
        return validValues.toArray(new ValidFieldDefValue[validValues.size()]);
    }
}
