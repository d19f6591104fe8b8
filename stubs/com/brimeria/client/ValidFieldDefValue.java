/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

/** One of the values a field may take; the default one is chosen while a field holds none. */
public class ValidFieldDefValue {
    private final String value;
    private final boolean isDefault;

    ValidFieldDefValue(String value, boolean isDefault) {
        this.value = value;
        this.isDefault = isDefault;
    }

    public String getValue() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
