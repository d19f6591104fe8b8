/*
 * Supplies the placeholder getters used to format date-part markup. Each getter casts the object
 * being formatted to ItemFieldDatePartTag and reads its current part. "selected" gives the tag's
 * SELECTED_MARKUP or "", "partName" gives a prefixed part name, "dateName" gives the current date
 * value, and "dateValue" gives the current post value.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * Formats the parts of a date field using the values of an
 * ItemFieldDatePartTag.
 */

public class ItemFieldDatePartFormat extends MsFormat
{
    /**
     * Holds the array from the latest call; each call builds new getter objects.
     */
    IGetObjectProperty[] m_Gets = null;
 
    /**
     * @param thePattern the pattern to format
     */
    public ItemFieldDatePartFormat(String thePattern)
    {
        super(thePattern);
    }
    /**
     *  @return IGetObjectProperty[]  - placeholder value   
     * @see com.brimeria.client.taglib.MsFormat#getPlaceHolderDefinition()
     */
    public IGetObjectProperty[] getPlaceHolderDefinition()    
    {
        IGetObjectProperty partSelectedPlaceHolder = new IGetObjectProperty()
        {
            public String getName()
            {
                return "selected";
            }

            public Object get(
            		Object obj)
                   throws ResourceException, AuthorizationException, 
                     JspException
            {
                ItemFieldDatePartTag baseTag = (ItemFieldDatePartTag)obj;
                // Returning "" when the value is not selected makes the placeholder disappear from
                // the markup.
                if (baseTag.isCurrentDateValueSelected())
                {
                    return baseTag.SELECTED_MARKUP;
                }                
                return "";
            }
        };
        IGetObjectProperty partNamePlaceHolder = new IGetObjectProperty()
        {
            public String getName()
            {
                return "partName";
            }

            public Object get(Object obj)
                   throws ResourceException, AuthorizationException, JspException
            {
               // For example, a current part name "month" gives "cmcinputprefix_month".
               return "cmcinputprefix_" + ((ItemFieldDatePartTag)obj).getCurrentDatePartName();
            }
        };
        IGetObjectProperty partDateValuePlaceHolder = new IGetObjectProperty()
        {
            public String getName()
            {
                return "dateName";
            }

            public Object get(
            		Object obj)
                   throws ResourceException, AuthorizationException, 
                     JspException
            {
                return ((ItemFieldDatePartTag)obj).getCurrentDateValue();
            }
        };
        
        IGetObjectProperty partDatePostPlaceHolder = new IGetObjectProperty()
        {
            public String getName()
            {
                return "dateValue";
            }

            public Object get(Object obj)
                   throws ResourceException, AuthorizationException, JspException
            {
                return ((ItemFieldDatePartTag)obj).getCurrentDatePostValue();
            }
        };
        
        // Each getter is matched by the name it returns from getName.
        m_Gets = new IGetObjectProperty[]
          { partSelectedPlaceHolder, partNamePlaceHolder, 
            partDateValuePlaceHolder, partDatePostPlaceHolder };
        return m_Gets;
          
    }
    
}
