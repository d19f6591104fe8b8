package com.brimeria.client.taglib;

import com.brimeria.client.ValidFieldDefValue;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Formatting syntax:
 * <p>
 * <i>\{validValueName\}</i> =&gt; valid value
 * <p>
 * <i>\{selected\}</i> =&gt; selected markup
 * <p>
 */
public class ItemFieldsOptionFormat extends MsFormat
{
	/**
	 * Markup substituted for the selected placeholder.
	 */
	String m_selected = "";

    // Don't create a new set of gets per object: Too much of a hog, especially for simple string substitution
    // could be static, but good to get a little bit of flexibility
    IGetObjectProperty[] m_Gets = null;

	public ItemFieldsOptionFormat(String pattern)
	{
		super(pattern);
	}
        
	/**
	 * null is accepted, and the selected placeholder then renders as an empty string.
	 */
	public void setSelected(String value)
	{
	    m_selected = value;
	  
	}
	
    /**
     * Define the place holders available format can use
     */
    public IGetObjectProperty[] getPlaceHolderDefinition()
    {

    	IGetObjectProperty prop_validvalue = new IGetObjectProperty()
		{
			public String getName()
			{
			    return "validValueName";
			}
			
			public Object get(Object obj) throws ResourceException, AuthorizationException
			{
			    // Each object being formatted must be a ValidFieldDefValue, or the cast fails.
			    ValidFieldDefValue data = (ValidFieldDefValue)obj;
				return data.getValue();
			}
		};
    
    	// Renders the same markup for every value formatted until setSelected is called again.
    	IGetObjectProperty prop_selected = new IGetObjectProperty()
		{
			public String getName()
			{
			    return "selected";
			}
			
			public Object get(Object obj) throws ResourceException, AuthorizationException 
			{
			    if (m_selected == null)
			    {
			    	return "";
			    }
			    else
			    {
			    	return m_selected;
			    }
			}
		};

        
        m_Gets = new IGetObjectProperty[]
        {
            prop_validvalue,   
	        prop_selected
        };

        return m_Gets;
    }

}
