/* Stand-in for the content server: a field definition of a content type. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.FieldDefKey;
import java.util.ArrayList;
import java.util.List;

/** A field of a stored type; its key is the type's id times 1000 plus the field's place (from 1). */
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
    private final StoredType type;
    private final int place;

    StoredFieldDef(StoredType type, int place, String variableName) {
        this.type = type;
        this.place = place;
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

    /** The name of the field with the key; null when there is none. */
    static String name(Content content, FieldDefKey key) {
        StoredType type = content.types.get(Integer.valueOf(key.getIntKey() / 1000));
        int place = key.getIntKey() % 1000;
        return type == null || place < 1 || place > type.fieldNames.size() ? null : type.fieldNames.get(place - 1);
    }

    public FieldDefKey getKey() {
        return new FieldDefKey(type.key.getIntKey() * 1000 + place);
    }

    public IType getType() {
        return type;
    }
}
