package com.brimeria.client.taglib;

import com.brimeria.client.IItem;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Displays the meta data stored with an item.
 * If body="default" is set the meta data is formatted using the
 * configured default body for the "itemMetadata" tag.
 * <p>Many of the included meta data field tags  -- such as the
 * comment tag -- which can be used from within this tag assume presence
 * of an <code>ElementValueWrapper</code> attribute to be present on the
 * page context.</p>
 * @see MetaValidationException
 */
public class ItemMetadataTag extends TagColleagueImpl {
	/** The body attribute; "default" selects the default rendering. */
	private String m_Body;
	/** 
	 * The envelope attribute. If 'default' is given the configured
	 * start and end envelope will surround the content.
	 */
	private String m_Envelope;
	/** 
	 * The item whose meta data is displayed, as given by the item tag mediator.
	 */
	private IItem m_Item;
	/** 
	 * just for convenience in the verb action 
	 * like CliConst.DISPLAY. If value still -1 it is not assigned.
	 */
	private int	m_Verb = -1;
	/** If body declared default field will be rendered by default. */
	private boolean m_DefaultBody  = false;
	/** The name of this tag, used as configuration key. */
	final String TAG = "itemMetadata";
	/** If envelope declared default the configured start and end envelope will surround content. */
	private boolean m_DefaultEnvelope  = false;
	/** The config key value that will be written before the body */
	private final String CONFIG_BEFORE_BODY	= "itemMetadata.envelope.start"; 
	/** The config key value that will be written after the body */
	private final String CONFIG_AFTER_BODY	= "itemMetadata.envelope.end";	
	/**
	 * Read from the session in doStartTag but never written back by this tag.
	 */
	HashMap m_ErrorCollection = null;            
	String m_ErrorMessage = null;
	/** True while the tag is not used from within a JSP (e.g. from plain Java). */
	private boolean		m_notInJsp = true;
	
	/** 
	 * Stores the body attribute of the item metadata tag.
	 */
	public void setBody (String body) {
		m_Body = body;
	}
	public String getBody () {
		return m_Body;
	}
	/** 
	 * Returns the envelope attribute of the item metadata tag.
	 */
	public String getEnvelope () {
		return m_Envelope;
	}
	public void setEnvelope (String envelope) {
		m_Envelope = envelope;
	}	
	
	/**
	 * Resets the tag state to its defaults.
	 */
	public void clearDown()   {
		super.clearDown();
		m_Body = null;
		m_DefaultBody = false;
		m_Envelope = null;
		m_DefaultEnvelope = false;
		m_ErrorCollection = null;            
		m_ErrorMessage = null;
		m_Item = null;
		m_Verb = -1;
		m_notInJsp = true;
	}
	/** 
	 * This will just apply the display or edit processing. If the body was not
	 * declared default the parent will write the body. Otherwise the parent will
	 * create the format for body as well.
	 * @return constant javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED to continue 
	 * processing regulary, or SKIP_BODY if the default body was written.
	 */
	public int doStartTag () throws JspException {
		// m_ITagMediator is used right after this, so register must leave a mediator in place.
		register();
		m_Verb = m_ITagMediator.getVerbId();
		if (m_ITagMediator instanceof IItemTagMediator) {
			IItemTagMediator mediator = (IItemTagMediator)m_ITagMediator;
			m_Item = mediator.getItem();  
			HttpSession session = mediator.getSession();                
			m_ErrorCollection = (HashMap)session.getAttribute("ItemDataValidationFailures");
		}
		// determine if in right container
		if (m_Item == null) {
			throw MaeUtils.createJspTagException(pageContext,	"itemNotFoundInParent");
		}
		// Cleared only after the item check passes. formatMetadata then adds the envelope in a JSP
		// only when the envelope is declared default.
		m_notInJsp = false;

		// determine if default body was declared
		if (isBodyDefault()) {
			m_DefaultBody = true;
		}
		else {
			m_DefaultBody = false;
		}        
		// display in case body declared default
		if (m_DefaultBody) {
			try {
				// this will include validation errors in the J2ee tag case
				pageContext.getOut().println(formatMetadata());
			}
			catch (IOException e) {
				throw MaeUtils.asJspTagException(pageContext,e,"ioException_excMsg");
			}
			return SKIP_BODY;
		}
		else {
			return EVAL_BODY_BUFFERED;
		}
	}
	/**
	 * Writes the end envelope if a default envelope was started around a
	 * non-default body, then clears down the tag.
	 */
	public int doEndTag () throws JspException {
		try {
			String config_after_body = null;
			// Mirrors doInitBody: the end envelope is written only where the start envelope was
			// written, around a non-default body.
			if (m_DefaultEnvelope && !m_DefaultBody) {               
				// make sure that we're not trying to display the config key
				config_after_body = getEndEnvelope(TAG);
				if (config_after_body != null) {
					try {
			            pageContext.getOut().write(config_after_body);
					}
					catch (IOException e) {
						throw MaeUtils.asJspTagException(pageContext,e,"ioException_excMsg");
					}   
				}
			}
		}
		finally {
			// Runs in finally, so the tag state is reset even when writing fails.
			clearDown();
		}        
		return EVAL_PAGE;
	}

	/**
	 * Gets the value from the default tag body.
	 * @return	Return TRUE if the body is "default"/"DEFAULT".
	 *			Return FALSE if the body is null or anything else.
	 */
	private boolean isBodyDefault() throws JspException {
		boolean default_body = false;
		// can't process a null body
		if (m_Body == null) {
			default_body = false;
		}
		else if (getBody().equalsIgnoreCase("default")) {
			default_body = true;
		}  
		return default_body;
	}
	/**
	 * Gets the value from the default tag envelope.
	 * @return	Return TRUE if the envelope is "default"/"DEFAULT".
	 *			Return FALSE if the envelope is anything else.
	 */
	private boolean isEnvelopeDefault() {
		if (m_Envelope == null) {
			return false;
		}
		else if (getEnvelope().equalsIgnoreCase("default")) {
			return true;
		}  
		return false;
	}	
	
	/** 
	 * Writes the start envelope if a default envelope around a non-default
	 * body was declared.
	 */
	public void doInitBody () throws JspException {
		String 		config_before_body = null;
		String 		error_message = "";
			
		// determine if default data header was declared
		if (isEnvelopeDefault() && !isBodyDefault()) {
			// A default body gets its envelope inside formatMetadata, so this covers only a
			// non-default body.
			m_DefaultEnvelope = true;                        
		}
		else {
			m_DefaultEnvelope = false;
		}
		// display in case envelope declared default
		if (m_DefaultEnvelope) {
			config_before_body = getStartEnvelope(TAG);
			try {
	            pageContext.getOut().write(config_before_body);
			}
			catch (IOException e) {
				throw MaeUtils.asJspTagException(pageContext,e,"ioException_excMsg");
			}                        
		}          
	}       
	/**
	 * Write out the buffered body to the enclosing writer.
	 */
	public int doAfterBody () throws JspException {
		BodyContent 	body = getBodyContent();
		JspWriter		out  = body.getEnclosingWriter();
		if (bodyContent != null) {
			try {
				// Writes the buffered body once. SKIP_BODY stops a second evaluation.
				out.write(body.getString());
			}
			catch (IOException e) {
				throw MaeUtils.asJspTagException(pageContext,e,"ioException_excMsg");
			}
		}
		return SKIP_BODY;
	}    
	
	/**
	 * This method is available for JUnits and MARs.
	 * 
	 * It re-assigns the item from the Tag Mediator and returns the string
	 * formatted by formatMetadata().
	 * It is used for calling the Tag on behalf of another tag (e.g. -
	 * from a JavaXTtl file through a MAR).
	 * @return Returns the value of {@link #formatMetadata()}.
	 */
	public String buildMarkup() throws JspException{
		// Cleared first, so an item left from an earlier use is never formatted when the mediator
		// supplies none.
		m_Item = null;
		IItemTagMediator 	mediator = null;
		// gets tag mediator
		if (m_ITagMediator == null) {
			throw MaeUtils.createJspTagException(pageContext,"tagMediatorNotFound");
		}
		// assigns tag mediator
		m_ITagMediator.registerTag(this);                    
		// assigns item
		if (m_ITagMediator instanceof IItemTagMediator) {
			mediator = (IItemTagMediator)m_ITagMediator;
			m_Item = mediator.getItem();  
		}
		// determine if in right container
		if (m_Item == null) {
			throw MaeUtils.createJspTagException(pageContext,	"itemNotFoundInParent");
		}
		// m_notInJsp is not changed here. A fresh or cleared instance keeps true, so the result is
		// always enveloped.
		return formatMetadata();
	}
	
	/**
	 * Reads the configuration key "itemMetadata" and applies the format pattern 
	 * found to the item.
	 * <p>The pattern supports the placeholders defined by
	 * <code>ItemMetadataFormat</code>. Outside a JSP or with a default envelope
	 * the result is surrounded by the configured start and end envelope.</p>
	 * @return Returns the <code>String</code> representation of the HTML
	 * markup of the meta data fields, or an empty string if no default
	 * configuration exists.
	 * @exception JspException <code>noDefaultConfig</code> if reading the
	 * default configuration failed.
	 */
	public String formatMetadata() throws JspException {
		StringBuffer 	result_html  = new StringBuffer();
		StringBuffer	endResult  = new StringBuffer();
		String 			defaultbody  = null;
		try {
			defaultbody = getDefaultBodyForTag(TAG);
		}
		catch (IOException ioError) {
			throw MaeUtils.asJspTagException(pageContext,ioError,"noDefaultConfig");
		}
		// no default body configured
		if (defaultbody == null) {
			// Without a configured pattern the result is "", with no envelope either.
			return "";
		}
		// This tag is passed as parent to every field tag built per placeholder.
		ItemMetadataFormat meta_format = new ItemMetadataFormat(defaultbody,m_ITagMediator,ItemMetadataTag.this,pageContext);
		meta_format.format(m_Item,result_html);
		// Outside a JSP, or with envelope="default", the result is start envelope, formatted
		// fields, end envelope. In a JSP without a default envelope, only the fields are returned.
		if (m_notInJsp || isEnvelopeDefault()) {
			endResult.append(getStartEnvelope(TAG));
			endResult.append(result_html.toString());
			endResult.append(getEndEnvelope(TAG));				
		}
		else {
			endResult = result_html;
		}
		return endResult.toString();
	}
	
	/**
	 * Always true. This container tag has no value of its own to save.
	 */
	public boolean processSubmission (HttpServletRequest theRequest) throws JspException { 
		return true;
	}	
}
