package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

/**
 * Body tag class to support Audit Description
 * modification from a tag.
 *
 */
public class ItemAuditDescriptionTag extends TagColleagueImpl  {
    
    /**
     * Key for the default body and envelope lookups, also returned by getTagName; changing it
     * changes which configured markup is found.
     */
    public static final String TAGNAME = "itemAuditDescription";
    /**
     * Name of the form field; processSubmission reads the request parameter with this name, so the
     * rendered input must use it too.
     */
    public static final String AUDIT_DESCRIPTION_INPUT_NAME = "itemAuditDescription";
    

    /**
     * These names are the page-scope attributes set in doStartTag for a custom body and the
     * placeholder names in ItemAuditDescriptionTagFormat, so both uses must match.
     */
    public static final String AUDIT_DESCRIPTION_INPUT_NAME_IDENTIFIER = "formKey";
    public static final String AUDIT_DESCRIPTION_INPUT_VALUE_IDENTIFIER = "formValue";
    public static final String AUDIT_DESCRIPTION_ERROR_IDENTIFIER = "error";    
    /**
     * Passed to getDefaultBodyForTag to pick the preset variant of the default body instead of the
     * plain one.
     */
    public static final String PRESET_EXTENSION = ".preset";
    
    // the item object - is used to find out the value of the description
    private IItem m_item = null;
    
    // does the tag use the default? If true, it will try to search the assoc. config
    // file for a default association
    private boolean m_useDefault = false;
    
    // Should the body of the tag be put inside an envelope? The actual envelope 
    // represented here is details in the TagConfig file.
    private boolean m_useEnvelope = false;

    // if specified, the body of the tag inserted into the response is the specified
    // value rather than the default or tag body.
    private String  m_presetDescription = null;

    // Set while the markup is built outside a JSP page; the default body is
    // then always wrapped in the envelope
    private boolean 		m_notInJsp = false;


    String getTagName() { return ItemAuditDescriptionTag.TAGNAME; }
    
    /**
     * Sets the body of the tag as being either default or otherwise. 
     * If this is set to be default, then the markup for the body of the 
     * tag (if set, in the tag body) is ignored, and the value of the default
     * is inserted. Otherwise (the default) the markup of the tag body is inserted.
     * 
     * @param b "default" if the value of the tag should be the default 
     */
    public void setBody(String b)
    {
	// Case-insensitive, so "Default" also selects the default body; any other value, including an
	// empty string, selects the tag body. A null argument throws NullPointerException.
	if (b.equalsIgnoreCase("default")) {
	    m_useDefault = true;
	}
	else {
	    m_useDefault = false;
	}
    }

    /**
     * Sets the envelope as either on or off.
     * @param theEnvelope - "default" means put envelope around the body of this tag ( if 
     * the body is not default ), anything else doesn't. Default is off.
     */
    public void setEnvelope(String theEnvelope) {
	// Same rule as setBody: only a case-insensitive "default" turns the envelope on, and null
	// throws NullPointerException.
	if (theEnvelope.equalsIgnoreCase("default")) {
	    m_useEnvelope = true;
	}
	else {
	    m_useEnvelope = false;
	}
    }
    
    /**
     * Gets whether the body of the tag should be the default (true)
     * or specified by the tag body (false)
     * @return true if the body is the default
     */
    public boolean isBodyDefault()
    {
        return m_useDefault;
    }

    public void setPresetDescription( String theDescription ) {
        m_presetDescription = theDescription;
    }

    public String getPresetDescription() {
        return( m_presetDescription );
    }

    /**
     * Clears values used by the tag.
     */
    public void clearDown() {
	// Runs at the end of doEndTag so a reused tag instance starts with no state from its previous
	// use. The mediator is dropped too, so register must run again before the next use.
	super.clearDown();
	m_item = null;
	m_useDefault = false;
	m_useEnvelope = false;
	m_presetDescription = null;
	m_ITagMediator = null;
	m_notInJsp = false;
    }

    /**
     * Writes the envelope start before the body is evaluated. In doInitBody pageContext.getOut()
     * is the body buffer, so the start lands inside it and doEndTag copies it out ahead of the
     * envelope end.
     */
    public void doInitBody() throws JspException {
	super.doInitBody();
	
        // only the add and edit form verbs use this tag
        if( ( m_ITagMediator.getVerbId() == ITagMediator.EDIT ) || ( m_ITagMediator.getVerbId() == ITagMediator.ADD ) ) {
            String config_before_body = null;
            
            // this should be done before processing the body
            if (m_useEnvelope && !m_useDefault && ( m_presetDescription == null ) )
            {
                config_before_body = formatMarkupForPlaceholders( getStartEnvelope( ItemAuditDescriptionTag.TAGNAME ) );
                
                try {
                    pageContext.getOut().write(config_before_body);
                }
                catch (Exception ex) {
                    throw MaeUtils.asJspTagException(pageContext, ex, "envelopeStartFailed");
                }             
            }
        }
    }


    /**
     * Registers with the enclosing mediator, then writes the preset, writes the default body, or
     * exposes values to a custom body, in that order of precedence.
     */
    public int doStartTag() throws JspException {

        String evaluatedDefault = null;

        try
        {
            register();
        }
        catch( JspTagException e )
        {
            throw e;
        }

	// A tag reused after buildMarkup must not keep wrapping every default body in the envelope.
	m_notInJsp = false;

        // only the add and edit form verbs use this tag
        if( ( m_ITagMediator.getVerbId() == ITagMediator.EDIT ) || ( m_ITagMediator.getVerbId() == ITagMediator.ADD ) ) {
            
            // a preset description replaces both the default and the tag body
            if( m_presetDescription != null ) {
		// The preset wins over the body and envelope attributes. It is written without an envelope
		// because the extension is non-null and m_notInJsp was just cleared.
		evaluatedDefault = getEvaluatedDefault( PRESET_EXTENSION );

            	try {
                   pageContext.getOut().write(evaluatedDefault);
            		
                }
                catch( IOException e ) {
                    throw MaeUtils.asJspTagException( pageContext, e, "cantWritePreset_exmessage" );
                }

                // Skipping the body means doInitBody never runs, so no envelope start is written;
                // doEndTag's condition excludes the preset case as well.
                return( Tag.SKIP_BODY );
            }

            // either write out the default body, or put the form key, value and
            // error message into page scope for use by the tag body.
            if (isBodyDefault()) {
		evaluatedDefault = getEvaluatedDefault( null );
                try
                {
                    pageContext.getOut().write( evaluatedDefault );
                    }
                    catch (IOException e)
                    {
                        throw MaeUtils.asJspTagException(pageContext, e, "writeDefaultBody");
                    }
                // the default body replaces the tag body, so the tag body is not evaluated
                return( Tag.SKIP_BODY );
            }
            else
            {
                // Gives a custom body the field name, current value and pending error under
                // formKey, formValue and error.
                pageContext.setAttribute( ItemAuditDescriptionTag.AUDIT_DESCRIPTION_INPUT_NAME_IDENTIFIER, ItemAuditDescriptionTag.AUDIT_DESCRIPTION_INPUT_NAME );
                pageContext.setAttribute( ItemAuditDescriptionTag.AUDIT_DESCRIPTION_INPUT_VALUE_IDENTIFIER, getCurrentAuditDescription() );
                // getErrorMessage removes the error from the session, so it is shown only once.
                pageContext.setAttribute( ItemAuditDescriptionTag.AUDIT_DESCRIPTION_ERROR_IDENTIFIER, getErrorMessage() );
            }
            // Only the custom body path buffers the body, and doEndTag copies the buffered body
            // out.
            return ( javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED );
        }
        else {
            // this tag is not interested in any other verb
            return ( Tag.SKIP_BODY );
        }
            
    }
    
    
    /**
     * Tag end - writes the buffered body to the output stream and, if an
     * envelope is required, the closing part of the envelope.
     *  
     */
    public int doEndTag() throws JspException {
    
	// The finally ensures clearDown runs even when a write fails, so no state carries into the
	// next use.
	try {
	    // the body should only be output for the add and edit form verbs
	    int verb = m_ITagMediator.getVerbId();
	    if ((verb == ITagMediator.EDIT) || (verb == ITagMediator.ADD)) {
		   
		String config_after_body = null;
		
		// get the wrapped body content
		BodyContent body = this.getBodyContent();
		try {
		    if (bodyContent != null) {
			JspWriter out = body.getEnclosingWriter();
			// Copies the buffered body, including any envelope start from doInitBody, to the
			// enclosing writer before the envelope end is written.
			out.write(body.getString());
		    }
		} catch (Exception ex) {
		    throw MaeUtils.asJspTagException(pageContext, ex, "bodyWriteFailed");			
		}
		
		// this should be done after processing the body
		if (m_useEnvelope && !m_useDefault && ( m_presetDescription == null ) )
		{
		    
		    config_after_body = formatMarkupForPlaceholders( getEndEnvelope( ItemAuditDescriptionTag.TAGNAME ) );
		    try {
			pageContext.getOut().write(config_after_body);
		    }
		    catch (Exception ex) {
			throw MaeUtils.asJspTagException(pageContext, ex, "envelopeEndFailed");			
		    }
		}
	    }
	} finally {
	    clearDown();
	}
	return Tag.EVAL_PAGE;
    }
    
    
    /**
     * Returns the audit description of the underlying IItem, or an empty
     * string if there is none
     * @throws JspException
     */
    protected String getCurrentAuditDescription() throws JspException
    {
        String auditDesc= null;
        try {
            auditDesc = m_item.getAuditDescription();
        } catch (AuthorizationException ae) {
          throw MaeUtils.asJspTagException(pageContext, ae, "auditAuthorizationException_excMsg");
        } catch (ResourceException re) {
          throw MaeUtils.asJspTagException(pageContext, re, "auditResourceException_excMsg");
        } catch (IllegalStateException ise) {
            // If the item cannot report a description, the field is shown empty rather than
            // failing the page. A null description is treated the same way below.
            auditDesc = "";
        }
        if (auditDesc == null)
            auditDesc = "";
        return auditDesc;
        
    }
    
    /**
     * Replaces the values on the default body with the actual values for the item object
     * @param extended the extension of the default body to collect, or null for the plain default
     * @return the string containing the default body with values replaced
     */
    private String getEvaluatedDefault(String extended) throws JspException
    {
        String defaultbody = null;
        String processedBody = "";

	// This is only an initial capacity; the buffer grows as needed.
	StringBuffer result = new StringBuffer( 2000 );
 
        try
        {
            if( extended == null ) {
            	defaultbody = getDefaultBodyForTag( ItemAuditDescriptionTag.TAGNAME );

            }
            else {
            	defaultbody = getDefaultBodyForTag( ItemAuditDescriptionTag.TAGNAME, extended );
           }
        }
        catch (IOException e)
        {
            throw MaeUtils.asJspTagException(pageContext, e, "noDefaultConfig");
        }
        if (defaultbody != null)
        {
            // do formatting using tag format//
	    processedBody = formatMarkupForPlaceholders( defaultbody );
	    	
            
	
	    // The plain default is wrapped when the envelope is on, and a preset never is. Outside a
	    // JSP page, the default body is always wrapped.
	    if ((m_useEnvelope && ( extended == null )) || m_notInJsp) {
                
                // format the body before adding the tags
                result.append( formatMarkupForPlaceholders( getStartEnvelope( ItemAuditDescriptionTag.TAGNAME ) ) );
                result.append( processedBody );
                result.append( formatMarkupForPlaceholders( getEndEnvelope( ItemAuditDescriptionTag.TAGNAME ) ) );
	    }
	    else {
        	result.append( processedBody );
	    }
        
        }
        else
        {
            // A missing default body is an error, not empty output.
            throw MaeUtils.createJspTagException(pageContext, "nullDefaultBody");
        }

	return result.toString();
    }
    

    public String formatMarkupForPlaceholders( String markup )
	throws JspException
    {
      // Each call builds a new format holding the current verb and this tag. Its placeholders call
      // back into the tag, so formatting can consume the session error through getErrorMessage.
      return( processPlaceholders (markup, new ItemAuditDescriptionTagFormat( markup, m_ITagMediator.getVerbId(), this ) ) );
    }

    
    /**
     * Registers the tag with the enclosing IItemTagMediator and takes the item from it.
     */
    void register() throws JspTagException {
        // find the enclosing item tag mediator
        IItemTagMediator tag_mediator =
                (IItemTagMediator) findAncestorWithClass(this, com.brimeria.client.taglib.IItemTagMediator.class);
        if (tag_mediator == null) {
            throw MaeUtils.createJspTagException(pageContext, "tagMediatorNotFound");
        }
        // Only add and edit mediators are accepted; any other verb fails here rather than skipping
        // the tag.
        if (tag_mediator.getVerbId() != ITagMediator.ADD && tag_mediator.getVerbId() != ITagMediator.EDIT)
        {
            throw MaeUtils.createJspTagException(pageContext, "nonAddEditMediatorVerb");
        }
        
        // register at mediator
        tag_mediator.registerTag(this);
        setMediator(tag_mediator);
        m_item = tag_mediator.getItem();
    
    }
    
    
    /**
     * Builds the default markup, wrapped in the envelope, for use outside a JSP page.
     * @return the markup for the tag, or an empty string for verbs other than the add and edit forms.
     */
    public String buildMarkup() throws JspException{

        String defaultbody = "";
        
        // There is no ancestor lookup here, so the mediator must already have been set before this
        // is called.
        if( m_ITagMediator == null ) {
            throw MaeUtils.createJspTagException(pageContext, "tagMediatorNotFound");
        }

	// Set before the verb check so getEvaluatedDefault wraps the default body in the envelope
	// whatever the envelope attribute says.
	m_notInJsp = true;
        
        // ensure that tag mediator is appropriate
        if ( !(m_ITagMediator instanceof IItemTagMediator) ) {
            throw MaeUtils.createJspTagException(pageContext, "incorrectTagMediator_expected", "IItemTagMediator");
        }
     
        // Other verbs give an empty string rather than an error, unlike register.
        if ( (m_ITagMediator.getVerbId() == ITagMediator.EDIT) || (m_ITagMediator.getVerbId() == ITagMediator.ADD)) {
           
           // register at mediator
           m_ITagMediator.registerTag(this);
           m_item = ((IItemTagMediator) m_ITagMediator).getItem();
           defaultbody = getEvaluatedDefault(null);    
        }
        
        return defaultbody;

    }
    
    /**
     * Checks to see the submission parameters. If the submission was an add or edit form, then
     * the form key name is used to check the item audit description parameter.  If it exists, the Items audit description is updated
     * to reflect the new value. 
     * @param req the submitted request
     * @return <code>true</code> if submission was successful, <code>false</code> otherwise.
     * 
     * @throws JspException
     */
    public boolean processSubmission( HttpServletRequest req ) throws JspException {

        boolean success = true;
        
        if( m_ITagMediator == null ) {
            throw MaeUtils.createJspTagException(pageContext, "tagMediatorNotFound");
        }
        
        // ensure that tag mediator is appropriate
        if ( !(m_ITagMediator instanceof IItemTagMediator) ) {
            throw MaeUtils.createJspTagException(pageContext, "incorrectTagMediator_expected", "IItemTagMediator");
        }
        
	// go back here to find the item object required
        IItemTagMediator mediator = (IItemTagMediator) m_ITagMediator;
        IItem targetItem = mediator.getItem();
        
        // The item is required even when the verb means nothing will be set.
        if (targetItem == null) {
            throw MaeUtils.createJspTagException(pageContext, "itemNotFound");
        }
        
        // was this edit or add form??
        if( (m_ITagMediator.getVerbId() == ITagMediator.ADD) || (m_ITagMediator.getVerbId() == ITagMediator.EDIT) ) {
            
            // get a pointer to the structure that holds the error responses for the item.
            HttpSession session = mediator.getSession();
            // The failure map is read from the session and is not created here.
            HashMap errorCollection = (HashMap) session.getAttribute( "ItemDataValidationFailures" ); 
            
            // get the value passed by the form
            String auditDesc = req.getParameter( ItemAuditDescriptionTag.AUDIT_DESCRIPTION_INPUT_NAME );
            
            // An absent parameter leaves the description unchanged, but an empty string is still
            // set.
            if( auditDesc != null ) {
                try {
                    targetItem.setAuditDescription( auditDesc );
                } catch( Exception e ) {
                    // Any exception from the setter is recorded for getErrorMessage to show on the
                    // next render, and the method returns false instead of throwing.
                    errorCollection.put( "auditDescription", new ItemDataValidationException( "auditdescription", e.getMessage(), null ) );
                    success = false;
                }
            }
        }
        return ( success );
    }
    
     /**
     * Gets the message used to notify the user that the submission/validation process has failed
     * 
     * @return the string value containing the error message
     */
    public String getErrorMessage()
    {
       String error_message = null;
        
       // get a pointer to the structure that holds the error responses for the item.
       HttpSession session = ((IItemTagMediator) m_ITagMediator).getSession();
       HashMap errorCollection = (HashMap) session.getAttribute( "ItemDataValidationFailures" ); 
 
       // if the error collection does not have any values in it, then the error_message will
       // be null, but it is expected to return a string
       if( errorCollection != null )
       {
           ItemDataValidationException validationEx = (ItemDataValidationException) errorCollection.get( "auditDescription" );

	   if( validationEx != null ) {	    
           	error_message = validationEx.getUserMessage();
           	// The entry is removed once read, so a second call in the same render returns "".
           	errorCollection.remove( "auditDescription" );
           }
       }
       
       if (error_message == null)
           error_message = "";
       return error_message;
    }
}
