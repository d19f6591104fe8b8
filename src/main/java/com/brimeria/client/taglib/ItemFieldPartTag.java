/*
 * Renders the entry markup for one field of an item inside an enclosing ItemFieldsTag, and only
 * when the kind of part this tag stands for matches the kind the current field is classified as.
 * doStartTag finds the ancestor fields tag and takes display-only mode and the short-value
 * threshold from it. It then maps the tag name to a part and compares that with getFieldType; a
 * mismatch sets m_stopAllOutput and skips the body. With body="default" the tag writes the
 * placeholder-formatted default markup itself; otherwise doAfterBody copies the buffered body out,
 * and doInitBody and doEndTag write the envelope markup around it. buildMarkup and getFieldPartTag
 * apply the same classification outside a JSP page, and the thresholds and flags shared by all
 * instances are reloaded from Defaults whenever an instance is constructed.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.IItem;
import com.brimeria.client.ValidFieldDefValue;
import com.brimeria.general.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * tag handler for accessor tags that are responsible for producing the render
 * time entry markup for part or all of an item's field. There is an assumption
 * that this tag will be nested within an ItemFieldsTag.
 */
public class ItemFieldPartTag extends DefaultTagConfig
{

    //  A ItemFieldPartTag is any of the following...
    public static final String LONG_FIELD_TAGNAME = "itemFieldLongValue";

    public static final String SHORT_FIELD_TAGNAME = "itemFieldShortValue";

    public static final String VALID_VALUES_FIELD_TAGNAME = "itemFieldValidValues";

    public static final String DATE_FIELD_TAGNAME = "itemFieldDateValue";

    public static final String MARKUP_FIELD_TAGNAME = "itemFieldMarkup";

    public static final String TAGNAME = "itemFieldPart";

    public static final String MAX_SHORT_VALUE_KEY = "max_short_value";

    public static final String SELECTED_KEY = "selected";

    /**
     * Fallback threshold used when the configured max_short_value is missing or not an integer,
     * and the starting per-instance value before retrieveConfiguredValues runs.
     */
    private static final int DEFAULT_MAX_SHORT_VALUE = 80;

    public static final int PART_LONG = 1;

    public static final int PART_SHORT = 2;

    public static final int PART_VALUES = 3;

    public static final int PART_DATE = 4;
    public static final int PART_MARKUP = 5;

    /**
     * Not final: each constructor call replaces it with the configured selected markup from
     * Defaults.
     */
    public static String SELECTED_MARKUP = "SELECTED";

    public static final String USE_DATE_TAG_KEY = "useDateTag";

    /**
     * Static threshold shared by every instance and loaded in initDefaultValues; a fields tag that
     * supplies its own long field length overrides it for that tag in retrieveConfiguredValues.
     */
    private static int s_defaultShortValue;
    /**
     * When false, fields of type code 3 are no longer classified as PART_DATE and fall through to
     * the markup, short and length tests in getFieldType.
     */
    protected static boolean s_useDateTag = true;
    

    protected boolean m_bodyDefault = false;
    
    protected boolean m_envelopeDefault = false;

    protected ItemFieldsTag m_fieldsTag = null;

    /**
     * Tag name the part was resolved from; it selects which default body and envelope are looked
     * up.
     */
    private String m_currentTagname = null;

    /**
     * 0 means unresolved; otherwise it holds one of the five PART_ constants.
     */
    private int m_part = 0;
    
    /**
     * Set when this tag's part does not match the field, so doInitBody and doEndTag write no
     * envelope.
     */
    protected boolean m_stopAllOutput = false;
    
    /**
     * Threshold compared against the field's maxLength: lengths above it, and lengths of zero or
     * below, give a long part.
     */
    private int m_maxShortValue =  DEFAULT_MAX_SHORT_VALUE;

    
    
    public ItemFieldPartTag()
    {
        super();
        // Re-reads the static defaults from Defaults on every construction, overwriting the values
        // shared by all instances.
        initDefaultValues();
    }

    

	/**
	 * Resets all per-tag state to its initial values; doEndTag calls it in a finally block, so a
	 * reused handler never carries over the previous field's part, parent or suppression flag.
	 */
	public void clearDown()
    {
	    super.clearDown();
	    
        m_bodyDefault = false;
        
        m_envelopeDefault = false;
    
        m_fieldsTag = null;
    
        m_currentTagname = null;
    
        m_part = 0;
        
        m_stopAllOutput = false;
        
        m_maxShortValue =  DEFAULT_MAX_SHORT_VALUE;
    }
    
    
    
	
	
	/**
	* @param body
	*   Show the 'default' body of the tag. Default is false.
	*/
    public void setBody(String body)
    {
        // Any value other than default, in any letter case, turns the default body off; a null
        // value throws NullPointerException.
        if (body.equalsIgnoreCase("default")){
			m_bodyDefault = true;    
        } else {
			m_bodyDefault = false;    
        }
    }

	/**
	*   Puts the default envelope around the body markup. Default is false.
	* @param envelope
	*/
    public void setEnvelope(String envelope)
    {
        // Same rule as setBody: only default, in any case, enables the envelope.
        if (envelope.equalsIgnoreCase("default")){
			m_envelopeDefault = true;    
        } else {
			m_envelopeDefault = false;    
        }
    }

    
    
    public int doStartTag() throws JspException
    {
        int fieldPart = 0;
        int result = EVAL_BODY_BUFFERED;
        String processedDefault = null;
        
        
        // Get the fieldsTag parent
        m_fieldsTag = (ItemFieldsTag) findAncestorWithClass(
            this,
            ItemFieldsTag.class);
            
        // Without an enclosing ItemFieldsTag there is no current field to classify, so the tag
        // fails instead of rendering.
        if (m_fieldsTag == null)
        {
            throw MaeUtils.createJspTagException(pageContext, 
                "NoParentFieldsTag");            
        }

        // If the parent fieldsTag is reserved for a displayOnly verb, this tag needs to know.
        if (m_fieldsTag.getVerbId() == ITagMediator.DISPLAY)
        {
        	setDisplayOnly(true);
        }
        else
        {
        	setDisplayOnly(false);
        }

        // Must run after the parent is found, because the threshold may come from the parent's
        // long field length.
        retrieveConfiguredValues();

        // note the configured tagname and part
        m_currentTagname = getTagName();
        // The base class reports itemFieldPart, which maps to 0 here, so only subclasses with a
        // specific part name can be used as tags.
        m_part = getPartForTagName(m_currentTagname);
        
        if (m_part == 0)
        {
            throw MaeUtils.createJspTagException(
                pageContext,
                "InvalidFieldTagPart_tagname",
                m_currentTagname);
        }
        
        // Example: an itemFieldShortValue tag placed on a field that has valid values gives part 2
        // against field type 3, so nothing is written; a page can list every part tag for a field
        // and only the matching one renders.
        if (correctTypeForField(m_part)){

			m_stopAllOutput = false;
	        
			if (m_bodyDefault){
				
	            // The default body goes straight to the page writer, and SKIP_BODY stops the
	            // container from evaluating the tag body.
	            processedDefault = getEvaluatedDefault(m_envelopeDefault);
				try 
	            	{
	                    pageContext.getOut().write(processedDefault);
	                	
	                    // stop here; body is default, already written, so don't do more
	                    result = SKIP_BODY;
	            	} 
	            catch (IOException writeError) 
	            	{
	                    throw MaeUtils.asJspTagException(
	                        pageContext, 
	                        writeError, 
	                        "writeDefaultBody");
	            	}
	        } else{
	        	// The body is buffered so that doAfterBody can copy it to the enclosing writer.
	        	result = EVAL_BODY_BUFFERED;
	        }
        	
        }
        else{
        
        	m_stopAllOutput = true;
			result = SKIP_BODY;
        
        }
        
        return result;
    }
    
    
    
    /**
     * Writes the formatted start envelope when the envelope is on, the body is not the default one
     * and output is not suppressed; the container has already pushed the body content, so getOut
     * here is the buffer that doAfterBody later copies out.
     */
    public void doInitBody() throws JspException
    {
    	super.doInitBody();
    	
    	String startEnvelope = null;
    	
    	if (!m_bodyDefault && m_envelopeDefault && !m_stopAllOutput)
    	{
    		startEnvelope = formatMarkupForPlaceholders(getStartEnvelope(m_currentTagname));
			try 
			{
				pageContext.getOut().write(startEnvelope);
        	} 
			catch (Exception ex) 
	        {
				throw MaeUtils.asJspTagException(
						pageContext, 
						ex, 
						"envelopeStartFailed");
	        }
        }
    	
    }
    
    
    /**
     * Writes the formatted end envelope under the same three conditions as doInitBody, then clears
     * per-tag state in the finally block even when writing fails, and lets the rest of the page
     * continue.
     */
    public int doEndTag() throws JspException
    {
    	
    	try
    	{
	        String endEnvelope = null;
	    	
	    	if (!m_bodyDefault && m_envelopeDefault && !m_stopAllOutput)
	    	{
	    		endEnvelope = formatMarkupForPlaceholders(getEndEnvelope(m_currentTagname));
				try 
				{
					pageContext.getOut().write(endEnvelope);
	        	} 
				catch (Exception ex) 
		        {
					throw MaeUtils.asJspTagException(
							pageContext, 
							ex, 
							"envelopeEndFailed");
		        }
	    	}
    	}
    	finally
    	{
    		clearDown();
    	}
        return EVAL_PAGE;
    }

    
    
    /**
     * Copies the buffered body, including any start envelope written in doInitBody, to the
     * enclosing writer; returning SKIP_BODY means the body is evaluated only once.
     */
    public int doAfterBody() throws JspException
    {
        BodyContent body = getBodyContent();

        try
        {
            if (bodyContent != null)
            {
                JspWriter out = body.getEnclosingWriter();
                out.write(body.getString());
            }

        }
        catch (Exception ex)
        {
            throw MaeUtils.asJspTagException(
                pageContext,
                ex,
                "bodyWriteFailed");
        }

        return SKIP_BODY;
    }

    
    
    /**
     * A long field length set on the parent fields tag takes precedence over the static default,
     * for this tag only.
     */
    private void retrieveConfiguredValues()
    {
        // configured setting for short values...
        //
        if (m_fieldsTag.getLongFieldLength() == null)
        {
            m_maxShortValue = s_defaultShortValue;
            
        }
        else
        {
            m_maxShortValue = m_fieldsTag.getLongFieldLength().intValue();
            
        }

    }

    /**
     * Reads max_short_value, selected and useDateTag for the itemFieldPart tag from Defaults; a
     * missing or non-numeric max_short_value falls back to 80.
     */
    private static void initDefaultValues()
    {

        // get configured setting for short values...
        // default is 80, but if configured differently... read that instead.
        //
        try
        {
            s_defaultShortValue =
                Integer.parseInt(
                    Defaults.getPart(
                        TAGNAME,
                        MAX_SHORT_VALUE_KEY));
        }
        catch (Exception ignore)
        {
            s_defaultShortValue = DEFAULT_MAX_SHORT_VALUE;
        }
        
        SELECTED_MARKUP = Defaults.getPart(TAGNAME, SELECTED_KEY);
        
        // This field controls whether to use ItemFieldDateValueTag or not when rendering
        // date fields.
        
        String dateTagUsage = Defaults.getPart(TAGNAME, USE_DATE_TAG_KEY);
        
        // Only 1, yes or true (the last two in any case) enable the date tag; every other value
        // disables it.
        if (dateTagUsage.equals("1") || dateTagUsage.equalsIgnoreCase("yes") || dateTagUsage.equalsIgnoreCase("true"))
        {
        	s_useDateTag = true;
        }
        else
        {
        	s_useDateTag = false;
        }
    }


    /**
     * Only escape values that are accessed from a fields tag that is not of type display-only
     * in other words if this tag is not reserved for display only
     */
    public String escapeFieldValue(String fieldValue)
    {
    	// Only the EDIT verb escapes HTML; DISPLAY, ADD and any other verb return the value
    	// unchanged.
    	if (m_fieldsTag.getVerbId() == ITagMediator.EDIT)
    	{
    		return StringUtils.escapeHtml(fieldValue);
    	}
    	else
    	{
    		return fieldValue;
    	}
    }
    
    
    /**
     * Classifies a field by checking in this order: non-empty valid values give PART_VALUES, type
     * code 3 with s_useDateTag gives PART_DATE, type 7 gives PART_MARKUP, type 2 gives PART_SHORT,
     * and after that maxLength decides. With a threshold of 80, a maxLength of 80 gives
     * PART_SHORT, 81 gives PART_LONG, and 0 or a negative length gives PART_LONG.
     */
    private static int getFieldType(IFieldDef currentField, PageContext thePageContext, int maxShortValue) throws JspException
    {

        int fieldPart = 0;

        // need to determine the field part that matches the IFieldDef
        // for current field instance

        // first, determine if it's a drop down list
        ValidFieldDefValue[] validValues = currentField.getValidFieldValues();

        if (validValues != null && validValues.length != 0)
        {
            fieldPart = PART_VALUES;
        }
        else  // is less simple
        {
            try
            {
                // if it's a date field, and using date tag, then we use the appropriate 
                // gubbins
                if (currentField.getFieldType() == 3 && s_useDateTag)
                {
                	fieldPart = PART_DATE;
                }
                else if (currentField.getFieldType() == 7){
                	fieldPart = PART_MARKUP;
                }    
                else if (currentField.getFieldType() == 2){
                	fieldPart = PART_SHORT;
                }    
                else if (currentField.getMaxLength() > maxShortValue || currentField.getMaxLength() <= 0)
                {
                	fieldPart = PART_LONG;
                
                }
                else
                {
                    // if it is not a drop down list / longer maxLength
                    // exceeding configured length threshold,
                    // then it is short
                    fieldPart = PART_SHORT;
                }
            }
            catch (Exception e)
            {

                // Any exception raised while reading the field definition is rethrown as a
                // JspException tied to the page.
                throw MaeUtils.asJspTagException(
                    thePageContext,
                    e,
                    "MediasurfaceExAccessingData_excMsg");
            }
        }
        return fieldPart;
    }
 
    /**
     * Classifies the parent's current field definition using this tag's threshold.
     */
    private int getFieldType() throws JspException
    {
        return getFieldType(this.m_fieldsTag.getFieldDefinition(), this.pageContext, this.m_maxShortValue);
    }

    /**
     * Inverse of getPartForTagName; an unknown part maps to the generic itemFieldPart name.
     */
    private String getTagNameForPart(int part)
    {
        String tagname = null;

        switch (part)
        {
            case PART_LONG :
                tagname = LONG_FIELD_TAGNAME;
                break;
            case PART_SHORT :
                tagname = SHORT_FIELD_TAGNAME;
                break;
            case PART_VALUES :
                tagname = VALID_VALUES_FIELD_TAGNAME;
                break;
            case PART_DATE :
                tagname = DATE_FIELD_TAGNAME;
                break;
            case PART_MARKUP :
                tagname = MARKUP_FIELD_TAGNAME;
                break;
	        default:
				tagname = TAGNAME;			
        }

        return tagname;
    }

    /**
     * Exact, case-sensitive match on the five part tag names; anything else yields 0, which
     * doStartTag rejects.
     */
    private int getPartForTagName(String tagname)
    {
        int thePart = 0;

        if (tagname.equals(LONG_FIELD_TAGNAME))
        {
            thePart = PART_LONG;
        }
        else if (tagname.equals(SHORT_FIELD_TAGNAME))
        {
            thePart = PART_SHORT;
        }
        else if (tagname.equals(VALID_VALUES_FIELD_TAGNAME))
        {
            thePart = PART_VALUES;
        }
        else if (tagname.equals(DATE_FIELD_TAGNAME))
        {
            thePart = PART_DATE;
        }
        else if (tagname.equals(MARKUP_FIELD_TAGNAME))
        {
            thePart = PART_MARKUP;
        }
        else
        {
        	thePart = 0;
        }

        return thePart;
    }

    /**
     * Classifies the field again on every call instead of caching the result.
     */
    private boolean correctTypeForField(int part) throws JspException
    {
        return part == getFieldType();
    }

	/**
	 * Loads the configured default body for the current tag name and optionally wraps it in the
	 * start and end envelopes, then resolves placeholders across the whole combined string, so
	 * placeholders in the envelope are filled as well.
	 */
	protected String getEvaluatedDefault(boolean includeEnvelope) throws JspException
	{
		String defaultBody = null;
		String combined = null;
		String result = null;
        
		try
		{
			//A bit of a hack here for the wysiwyg editor rendering
			if (m_currentTagname == MARKUP_FIELD_TAGNAME){
				Object wysiwygMode = null;
				if ((wysiwygMode = pageContext.getRequest().getAttribute("wysiwyg.mode")) != null){    
					if ("ewebeditpro".equals(wysiwygMode)){
						defaultBody = getDefaultBodyForTag(m_currentTagname, ".ewebeditpro");
					} else if ("toolbar".equals(wysiwygMode) ||
			    				"shortcuts".equals(wysiwygMode)){
			    		defaultBody = getDefaultBodyForTag(m_currentTagname, ".toolbar");
				        
			    	} else if ("mozilla".equals(wysiwygMode)){
			    		defaultBody = getDefaultBodyForTag(m_currentTagname, ".mozilla");   
					}
				} else{
			    	defaultBody = getDefaultBodyForTag(m_currentTagname);
		        }
			} else {
				defaultBody = getDefaultBodyForTag(m_currentTagname);
			}
		}
		catch (IOException ioError)
		{
			throw MaeUtils.asJspTagException(
				pageContext,
				ioError,
				"noDefaultConfig");
		}

		// got the default body, process it so placeholders are evaluated
		if (defaultBody == null){
			throw MaeUtils.createJspTagException(
					pageContext, "nullDefaultBody");		
		}
		
		if (includeEnvelope){
			combined =
				getStartEnvelope(m_currentTagname)
				+ defaultBody
				+ getEndEnvelope(m_currentTagname);
		} else {
			combined = defaultBody;		
		}
		
		result = formatMarkupForPlaceholders(combined);
		
		return result;    
	}

	/**
	 * Resolves placeholders such as formKey and formValue against the parent's current field,
	 * using the parent's verb.
	 */
	public String formatMarkupForPlaceholders(String markup)
		 throws JspException
	 {
	     return processPlaceholders(
			 m_fieldsTag.getCurrentField(),
			 new ItemFieldsFormat(
			   markup,
			   m_fieldsTag.getVerbId(),
			   m_fieldsTag));
	
	 }
    
    
    
    public int getVerbId()
    {
        return m_fieldsTag.getVerbId();
    }
    
    public IFieldDef getCurrentField(){
    	return m_fieldsTag.getCurrentField();
    }
    
    public IItem getItem(){
    	return m_fieldsTag.getItem();
    }
    
    public String getTagName(){
        return ItemFieldPartTag.TAGNAME;
    }
 
    public void setFieldsTag(ItemFieldsTag fieldsTag){
    	m_fieldsTag = fieldsTag;
    }
    
	/**
	 * Renders a field outside the tag lifecycle, so setFieldsTag must be called first. The part
	 * comes from classifying the field, so no mismatch check applies, and the envelope is always
	 * included.
	 */
	public String buildMarkup() throws JspException
	{
		int fieldPart = 0;
		String processedDefault = null;        
        
		// Get the fieldsTag parent
		if (m_fieldsTag == null)
		{
			throw MaeUtils.createJspTagException(pageContext, 
				"NoParentFieldsTag");            
		}

		// If the parent fieldsTag is reserved for a displayOnly verb, this tag needs to know.
		if (m_fieldsTag.getVerbId() == ITagMediator.DISPLAY)
		{
			setDisplayOnly(true);
		}
		else
		{
			setDisplayOnly(false);
		}

		retrieveConfiguredValues();

		m_part = getFieldType();
		m_currentTagname = getTagNameForPart(m_part);

		processedDefault = getEvaluatedDefault(true);
		return processedDefault;
	}

    /**
     * Picks the part subclass that matches the field, using the static default threshold and not
     * any length configured on a fields tag; the returned handler is new and has no parent set.
     */
    static protected ItemFieldPartTag getFieldPartTag(IFieldDef currentField, PageContext thePageContext) throws JspException
    {
        int tagPart = getFieldType(currentField, thePageContext, s_defaultShortValue);            

		switch (tagPart){
	        case PART_DATE:
	        	return new ItemFieldDateValueTag();
	        case PART_LONG:
	        	return new ItemFieldLongValueTag();						
	        case PART_MARKUP:
	        	return new ItemFieldMarkupTag();
	        case PART_SHORT:
	        	return new ItemFieldShortValueTag();
	        case PART_VALUES:
	        	return new ItemFieldValidValuesTag();
	        default: 
	        	return null;			
		}
    }
	
	

}
