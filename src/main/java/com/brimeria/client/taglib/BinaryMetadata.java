package com.brimeria.client.taglib;

/**
 * One meta-data entry of a binary property value, a name and its value; for example the width
 * of an image.
 */
public class BinaryMetadata implements IBinaryMetadata {
    private String m_Name;
    private String m_Value;

    public BinaryMetadata(String name, String value) {
        m_Name = name;
        m_Value = value;
    }

    public String getName() {
        return m_Name;
    }

    public String getValue() {
        return m_Value;
    }
}
