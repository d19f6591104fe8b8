/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.FieldDefKey;

/** A field of a stored type; its key is the type's id times 1000 plus the field's place (from 1). */
final class StoredFieldDef implements IFieldDef {
    private final StoredType type;
    private final int place;

    StoredFieldDef(StoredType type, int place) {
        this.type = type;
        this.place = place;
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

    public String getFullName() {
        return type.fieldNames.get(place - 1);
    }

    public String getVariableName() {
        return type.fieldNames.get(place - 1);
    }

    /** Every field of the stand-in is searched as text. */
    public boolean isSearchable() {
        return true;
    }

    public IType getType() {
        return type;
    }

    public boolean equals(Object other) {
        return other instanceof StoredFieldDef && ((StoredFieldDef) other).getKey().equals(getKey());
    }

    public int hashCode() {
        return getKey().hashCode();
    }
}
