package com.brimeria.client.taglib;

import com.brimeria.client.ValidFieldDefValue;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This tag iterates through all the defined values of the current field
 * and makes them available for rendering.
 * It is expected to be used as a child tag of itemFieldValidValues.
 * This tag makes available two scripting variables:
 * <b>validValueName</b> , which holds the name of the valid value, as provided by the discrete interface.
 * <b>selected</b> , which is set to true by this tag if the value is for the value that was set as the Item attribute.
 * <b>Usage:</b>
 * &lt;ms:fieldValidValuesIterator&gt;
 *   &lt;div id="<%=curField.getDisplayLabel() + closeAngleBracket - %><ms:fieldValidValueName /><%=quote + closeAngleBracket + noValueSet-%></div&gt;
 * &lt;/ms:fieldValidValuesIterator&gt;
 */
public class ValidValuesIteratorTag extends DefaultTagConfig
{
	/** The name of the tag. */
	public static final String TAGNAME = "fieldValidValuesIterator";

    /** The name of the script variable 'validValueName'. */
	public static final String SCRIPT_VARIABLE_CURRENT_VALUE = "validValueName";

    // MEMBER VARIABLES

	/** Parent tag, always expected to be itemFieldPartTag */
	private ItemFieldPartTag m_parentTag = null;
	
	/** All the valid discrete values. */
	private ValidFieldDefValue[] m_validValues = null;
	
	/** Counter representing the current iteration. */
	private int m_index = 0;
	
	/** The selected value for the item attribute. */
	private String m_setValue = null;
	
	/** Whether the default body has been specified for this tag instance. */
	private boolean m_bodyDefault = false;
	
    // JSP PAGE METHODS
    
	/** 
    * Clean down method. 
    * 
    * Called to clear down class.
    */
    public void clearDown()
    {
		super.clearDown();
		
		m_parentTag = null;
		m_validValues = null;
		m_setValue = null;
		m_index = 0;
        m_bodyDefault = false;
    }


	/**
	 * Processes the body attribute.
	 * If the body is default, treat it differently.
	 * @param body The body attribute value. 
	 * For default, this should be 'default'.
	 */
	public void setBody(String body)
	{
        if (body.equalsIgnoreCase("default"))
		{
			m_bodyDefault = true;
		}
		else
		{
			m_bodyDefault = false;
		}	    
	}
    
    /**
     * <pre>
     * Start of tag.
     * </pre>
     * @throws JspException
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    public int doStartTag() throws JspException
    {
		// The parent must be an ItemFieldValidValuesTag; any other parent fails this cast, while
		// no parent at all is reported by setUpMemberVariables.
		m_parentTag = (ItemFieldValidValuesTag) getParent();
		setUpMemberVariables();
		// With no valid values nothing is written, not even the default body.
		if ((m_validValues == null) || (m_validValues.length == 0))
		{
			// Definitely do not process this tag.  Just skip.
			return SKIP_BODY;
		}

		// Construct default and write to output.
		if (m_bodyDefault)
		{			
			try
			{
                // Default markup replaces the JSP body, so the body is never evaluated.
                pageContext.getOut().write(getEvaluatedDefault());				
				return SKIP_BODY;
			}
			catch (IOException writeError)
			{				
				throw MaeUtils.asJspTagException(pageContext, writeError, "writeDefaultBody");
			}			
		}
		m_index = 0;
		setScriptingVariables();
        
        return EVAL_BODY_BUFFERED;
    }

    /**
     * End tag.
     * Clean down.
     */
	public int doEndTag() throws JspException
	{
		clearDown();
		return EVAL_PAGE;
	}
    
	/**
	 * Once through the body, constructs the representation of the option.
	 */
	public int doAfterBody() throws JspException
	{
        // Get hold of the gubbins.
		BodyContent body = getBodyContent();
		JspWriter out = body.getEnclosingWriter();
		// Each pass is copied to the enclosing writer and then cleared, so the next pass does not
		// repeat earlier output.
		if ((m_index < m_validValues.length) && (bodyContent != null))
		{
			try 
			{
				out.write(body.getString());
			} 
			catch (IOException e) 
			{
				throw MaeUtils.asJspTagException(pageContext, e, "ioException_excMsg");
			}
			body.clearBody();
		}
		// Advance, then expose the next value before re-evaluating; after the last value iteration
		// stops.
		m_index++;
		if (m_index < m_validValues.length)
		{
			setScriptingVariables();
			return EVAL_BODY_BUFFERED;
		}
		else
			return SKIP_BODY;
	}

    // TAG LOGIC
	
	/**
	 * Sets the scripting variables.
	 */
	private void setScriptingVariables() throws JspException
	{
		String currentValue = m_validValues[m_index].getValue();
		pageContext.setAttribute(ValidValuesIteratorTag.SCRIPT_VARIABLE_CURRENT_VALUE, currentValue);
		// A value is selected if it equals the item's value; only when that is null are values
		// flagged default selected. E.g. values A, B (default): "A" selects A, null selects B, ""
		// selects neither.
		if ((m_setValue != null) && m_setValue.equals(currentValue))
		{
			pageContext.setAttribute("selected", new Boolean(true));			
		}
		else if ((m_setValue == null) && m_validValues[m_index].isDefault())
		{
			pageContext.setAttribute("selected", new Boolean(true));			
		}
		else
		{
			pageContext.setAttribute("selected", new Boolean(false));			
		}
	}
	
	/**
	 * Sets up member variables for selected values and lists of valid values.
	 */
	private void setUpMemberVariables() throws JspException
	{
		if (m_parentTag == null)
        {
            throw MaeUtils.createJspTagException(
                pageContext,
                "parentTagNotFound",
                new String[] { TAGNAME, "itemFieldValidValues" });
        }
		if (m_parentTag.getVerbId() == ITagMediator.DISPLAY)
		{
			setDisplayOnly(true);
		}
		else
		{
			setDisplayOnly(false);
		}

		m_validValues = m_parentTag.getCurrentField().getValidFieldValues();

		try
		{
			// The value will only be set on occasions where an Item has been read
			if ((m_parentTag.getVerbId() == ITagMediator.EDIT)
				|| (m_parentTag.getVerbId() == ITagMediator.DISPLAY)
				|| (m_parentTag.getVerbId() == ITagMediator.ADD))
			{
				m_setValue = m_parentTag.getItem().getFieldValue(m_parentTag.getCurrentField().getVariableName());
			}
			else
			{
				m_setValue = "";
			}
		}
		catch (AuthorizationException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
		}
		catch (ResourceException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
		}
		catch (IllegalStateException ise)
		{
			// Treated as having no item value, but as the empty string, so defaults are not
			// selected either.
			m_setValue = "";
		}
	}
	
    /**
     * Sets up state from the given parent instead of getParent() and returns the default markup
     * rather than writing it.
     */
    public String buildDefaultMarkup(ItemFieldPartTag parent) throws JspException
    {
        // Simplify access to whatever's needed in this class.
        m_parentTag = parent;
        setUpMemberVariables();
        return getEvaluatedDefault();           
    }
    
    /**
     * Gets the evaluated body markup for the default markup.
     * 
     * This method is slightly different from other default markup methods
     * because the fieldValidValuesIterator tag needs to iterate through the list
     * of values and build each option chunk before constructing the final result.
     * @return The evaluated default markup, or an empty string if there are no valid values.
     */
    public String getEvaluatedDefault() throws JspException
    {
        ItemFieldsOptionFormat valueFormat = null;
        StringBuffer valuesList = new StringBuffer(4000);
        StringBuffer resultMarkup = null;
        String defaultBody = null;
		
		try
		{
		    // The default body is required even when there are no values to render.
		    defaultBody = getDefaultBodyForTag(TAGNAME);
		}
		catch (IOException ioError)			
		{
		    throw MaeUtils.asJspTagException(pageContext, ioError, "noDefaultConfig");
		}

				
		if (defaultBody == null)
		{
			throw MaeUtils.createJspTagException(pageContext, "nullDefaultBody");
		}

		
		// m_index is shared with body iteration, so it is reset before walking the values.
		m_index = 0;
		if ((m_validValues == null) || (m_validValues.length == 0))
		{
			return "";
		}
		// Display only renders the default body once with placeholders instead of once per value.
		if (m_parentTag.getVerbId() == ITagMediator.DISPLAY)
		{
			// Display only: the default body is rendered once with placeholders.
			valuesList.append(m_parentTag.formatMarkupForPlaceholders(defaultBody));
		}
		else
		{
			while (m_index < m_validValues.length)
			{
				// A new formatter per value keeps one value's selected markup from carrying into
				// the next.
				valueFormat = new ItemFieldsOptionFormat(defaultBody);
				resultMarkup = new StringBuffer(500);
				if ((m_setValue != null) && m_setValue.equals(m_validValues[m_index].getValue()))
				{
					valueFormat.setSelected(m_parentTag.SELECTED_MARKUP);				
				}
				else if ((m_setValue == null) && m_validValues[m_index].isDefault())
				{
					valueFormat.setSelected(m_parentTag.SELECTED_MARKUP);
					
				}
				else
				{
					valueFormat.setSelected("");
				}
				valueFormat.format(m_validValues[m_index], resultMarkup);			
				valuesList.append(resultMarkup.toString());
				m_index++;
			}
		}
		return valuesList.toString();        
    }
    
}
