package com.brimeria.client.taglib;

/**
 * tag handler for tag that is responsible for producing markup suitable for
 * the display of a Mediasurface field.
 *
 * The field definition must be determined to be a short value, that is NOT
 *		list-style (ValidFieldValues)
 *		AND
 *		maxLength <= m_maxShortValue
 */
public class ItemFieldShortValueTag extends ItemFieldPartTag
{

    /**
     * Must equal ItemFieldPartTag.SHORT_FIELD_TAGNAME, or doStartTag cannot map this tag to a
     * part.
     */
    public static final String TAGNAME = "itemFieldShortValue";        
    
    public String getTagName()
    {
        return ItemFieldShortValueTag.TAGNAME;
    }
}
