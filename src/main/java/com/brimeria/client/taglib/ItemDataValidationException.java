/*
 * Holds one field's validation failure: the field name, the message to show, and the rejected
 * submitted value. Tags keep these in the session map "ItemDataValidationFailures", keyed by field
 * name.
 */
package com.brimeria.client.taglib;

public class ItemDataValidationException extends Exception
{
    private String m_fieldName = null;
    private String m_userMessage =null;
    private String m_oldValue = null;
    
    public ItemDataValidationException(String fieldName,String userMessage,String oldValue)
    {
        m_fieldName = fieldName;
        m_userMessage = userMessage;
        m_oldValue = oldValue;
    }
    
    public String getFieldName()
    {
        return m_fieldName;
    }
    
    public String getUserMessage()
    {
        return m_userMessage;
    }
    
    public String getOldValue()
    {
        return m_oldValue;
    }
}
