package com.brimeria.client.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.StringUtils;

import javax.servlet.jsp.JspException;

/**
 * Formatting syntax:
 * <p>
 * <i>\{formKey\}</i> =&gt; form input key for the field
 * <br>
 * <i>\{formValue\}</i> =&gt; field value
 * <br>
 * <i>\{maxlength\}</i> =&gt; field maximum length
 * <br>
 * <i>\{name\}</i> =&gt; displayable field name
 * <br>
 * <i>\{helpText\}</i> =&gt; field help text
 * <br>
 * <i>\{error\}</i> =&gt; error message
 * <br>
 * 
 * @see MsFormat
 */
public class ItemFieldsFormat extends MsFormat
{
    private int m_verb = ITagMediator.ADD;

    private ItemFieldsTag m_fieldsTag = null;

    // Don't create a new set of gets per object: Too much of a hog, especially for simple string substitution
    // could be static, but good to get a little bit of flexibility
    IGetObjectProperty[] m_Gets = null;

    /**
     * The fields tag supplies the error and value lookups for the placeholders below.
     */
    public ItemFieldsFormat(String pattern, int verb, ItemFieldsTag fieldsTag)
    {
        super(pattern);

        m_verb = verb;

        m_fieldsTag = fieldsTag;

    }
    
    /**
     * Define the place holders available format can use
     */
    public IGetObjectProperty[] getPlaceHolderDefinition()
    {

		IGetObjectProperty prop_error = new IGetObjectProperty()
		{
		    public String getName()
		    {
		        return "error";
		    }
		
			public Object get(Object obj) throws ResourceException, AuthorizationException
			{
			    IFieldDef fieldDef = (IFieldDef) obj;
			    
			    // An error recorded against the field's variable name shows its user message. With
			    // no error the result is an empty string.
			    ItemDataValidationException idvEx = m_fieldsTag.getErrorForField(fieldDef.getVariableName());
			                                                                   
		        if (idvEx != null)
		        {
		            return idvEx.getUserMessage();
		        }
		        else
		        {
		            return "";
		        }
		    }
		};
		
		IGetObjectProperty prop_fieldname = new IGetObjectProperty()
		{
		    public String getName()
		    {
		        return "name";
		    }
		
			public Object get(Object obj) throws ResourceException, AuthorizationException
			{
					return ((IFieldDef) obj).getFullName();
			}
		};
		
		IGetObjectProperty prop_fieldVariableName = new IGetObjectProperty()
		{
		    public String getName()
		    {
		        return "formKey";
		    }
			
			public Object get(Object obj) throws ResourceException, AuthorizationException
			{
				// The form key is the variable name with a fixed prefix. For example, a variable
				// named title gives cmcinputprefix_title.
				return "cmcinputprefix_"+((IFieldDef) obj).getVariableName();
			}
		};
		
		IGetObjectProperty prop_fieldhelptext = new IGetObjectProperty()
		{
		    public String getName()
		    {
		        return "helpText";
		    }
		
			public Object get(Object obj) throws ResourceException, AuthorizationException
			{
					String helpText = ((IFieldDef) obj).getHelpText();
					return (helpText != null ? helpText : "");
			}
		};
		
		IGetObjectProperty prop_maxlength = new IGetObjectProperty()
		{
		    public String getName()
		    {
		        return "maxlength";
		    }
		
			public Object get(Object obj) throws ResourceException, AuthorizationException
			{			
					int maxlength = ((IFieldDef) obj).getMaxLength();
					// A zero or negative max length gives an empty string instead of "0".
					return (maxlength > 0 ? String.valueOf(maxlength) : "");
			}
		};
		
		IGetObjectProperty prop_fieldvalue = new IGetObjectProperty()
		{
		    public String getName()
		    {
		        return "formValue";
		    }
		
			public Object get(Object obj) throws ResourceException, AuthorizationException, JspException
			{
			    IFieldDef fieldDef = (IFieldDef) obj;
			    
		        String value = "";
		        
		        // if there is an error for this field, then it is a validation error and the old value
		        // needs to be resubmitted
		        
		        ItemDataValidationException idvEx = m_fieldsTag.getErrorForField(fieldDef.getVariableName());
		                                                                   
		        // After a failed validation the rejected old value is shown again and HTML-escaped
		        // here. Otherwise the fields tag formats the current value.
		        if (idvEx != null)
		        {
		            value = idvEx.getOldValue();
		            if (value != null)
		            {
		                value = StringUtils.escapeHtml(value);
		            }
		        }
		        else 
		        {
			        value = m_fieldsTag.getAndFormatFieldValue(fieldDef);
		        }
		        // A null from either source renders as an empty string.
		        if (value == null)
		        {
		            value = "";
		        }
		        return value;
			}
		};
        
        // Rebuilt and stored again on every call.
        m_Gets = new IGetObjectProperty[]
        {
            prop_error,
            prop_fieldname, 
	        prop_fieldVariableName,
            prop_fieldhelptext,
			prop_fieldvalue,
			prop_maxlength
        };

        return m_Gets;
    }

}
