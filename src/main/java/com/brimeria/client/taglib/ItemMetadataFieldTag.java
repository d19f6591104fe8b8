package com.brimeria.client.taglib;

import com.brimeria.client.IItem;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

/**
 * This is the abstract ItemMetadata class that is extended by the type
 * specific meta data tags (ItemCommentTag, ItemLongValueTag ...).
 * The interesting functionality is in doStartTag(), building the
 * meta data type specific form or display fields (by calling the 
 * abstract method buildField) and saving data entered by the user on the
 * form in the processSubmission(HttpServletRequest) method.
 * 
 */
public abstract class ItemMetadataFieldTag extends TagColleagueImpl {

	/**
	 * Stores the body attribute of the item metadata tags.
	 * The value "default" selects the default rendering.
	 */
	protected String		m_Body;
	/**
	 * The tag mediator will tell the tag item is belongs to 
	 * (see also <code>TagColleague</code>).
	 */
	protected IItem			m_Item;
	/**
	 * This is an integer constant's value representing edit/display/unknown
	 * mode for the metadata tag. 
	 */
	protected int			m_Verb = -1;
	/**
	 * true for the case when doStartTag() will write the default
	 * metadata rendering. 
	 */
	protected boolean 		m_DefaultBody;
	// below are the keys for values entered or to be entered by the user
	/**
	 * The key for the simple name as entered by the user.
	 */
	protected final String	SIMPLENAME_FIELD_ENTRY = "itemMetadata.body.simplename";
	/**
	 * The key for the full name as entered by the user.
	 */
	protected final String	FULLNAME_FIELD_ENTRY = "itemMetadata.body.fullname";
	/**
	 * The key for the comment as entered by the user.
	 */
	protected final String	COMMENT_FIELD_ENTRY = "itemMetadata.body.comment";
	/**
	 * The key for the simple value as entered by the user.
	 */
	protected final String	SHORT_FIELD_ENTRY = "itemMetadata.body.shortvalue";
	/**
	 * The key for the long value as entered by the user.
	 */
	protected final String	LONG_FIELD_ENTRY = "itemMetadata.body.longvalue";
	/**
	 * The key for the threadable value as entered by the user.
	 */
	protected final String	CHECKED_FIELD = "itemMetadata.body.threadable";  
	/**
	 * Used to store key-value pairs (field name and validation exception) of the
	 * errors that will be displayed next to the matching fields.
	 */
    protected HashMap		m_ErrorCollection = null;            
	/**
	 * Error message for the metadata field.
	 */
    protected String 		m_ErrorMessage = null;
    /**
     * Reference to the <code>HttpSession</code>. 
     */
    HttpSession 			m_Session = null;
    /**
     * True value means we are currently not executing in the context of a JSP.
     * This may be true if the methods are invoked from
     * 	- 	a JUnit test
     * 	- 	a MARs driver
     */
    protected boolean		m_notInJsp = true;
    
    
	/**
	 * Stores the body attribute of the item metadata tags.
	 */	
	public void setBody (String body) {
		m_Body = body;
	}


	/**
	 * Returns the body attribute of the item metadata tags.
	 * @return The assigned body.
	 */	
	public String getBody () {
		return m_Body;
	}


	/**
	 * Sets variables to <code>null</code> or some other default values and
	 * helps the garbage collection by eliminating any unused but reverenced
	 * objects.
	 */
	public void clearDown () {
		super.clearDown();
		m_Body = null;
		m_DefaultBody = false;
		m_ErrorCollection = null;            
		m_ErrorMessage = null;
		m_Item = null;
		m_Session = null;
		// -1 means no verb has been assigned yet.
		m_Verb = -1;
		// Reset to true so a reused instance is treated as outside a JSP until doStartTag runs
		// again.
		m_notInJsp = true;

	}


	/**
	 * Uses the inherited field <code>m_ITagMediator</code> to retrieve the
	 * <code>HttpSession</code> object and the session based hashtable
	 * <code>m_ErrorCollection</code> from the session object.
	 * <p>
	 * If the body is declared to be "default" the body of the tag will be 
	 * skipped and the default formatting (depending on the type of the
	 * meta data) will be used.  
	 * </p>
	 * @return	Returns <code>javax.servlet.jsp.tagext:SKIP_BODY</code>
	 *			when the default field was written, otherwise
	 *			<code>EVAL_BODY_BUFFERED</code>.
	 * @exception	JspException	No tag mediator or item was found, or
	 *								writing the field failed
	 *								(<code>ioException_excMsg</code>).
	 */
	public int doStartTag() throws JspException {
		// gets tag mediator
		ITagMediator tag_mediator = (ITagMediator)findAncestorWithClass(this,ITagMediator.class);
		// assigns tag mediator
		if (tag_mediator == null) {
			throw MaeUtils.createJspTagException(pageContext,"tagMediatorNotFound");
		}
		else {
			setMediator(tag_mediator);
		}
		// Set only after a mediator was found. buildMarkup never clears this flag, so it stays
		// true when a field is built on behalf of another tag or from plain Java.
		m_notInJsp = false;
		// Registration happens before the verb, item and session are read from the mediator.
		m_ITagMediator.registerTag(this);// sign in as an item colleague
		m_Verb = m_ITagMediator.getVerbId();
		if (m_ITagMediator instanceof IItemTagMediator) {
			IItemTagMediator mediator = (IItemTagMediator)m_ITagMediator;
			m_Item = mediator.getItem();	 								// gets item
			m_Session = mediator.getSession();
			// This stays null when the session holds no "ItemDataValidationFailures" map. Every
			// reader checks for null. If the mediator is not an IItemTagMediator, m_Session also
			// stays null and doEndTag writes nothing back.
			m_ErrorCollection = (HashMap)m_Session.getAttribute("ItemDataValidationFailures");
		}
		// determine the verb (2 is display)
		if (m_Verb == ITagMediator.DISPLAY) {
			setDisplayOnly(true);
		}
		else {
			setDisplayOnly(false);
		}
		// an item is required unless searching (verb 3) or in a collection tag
		if ((m_Verb != ITagMediator.SEARCH) && !(this instanceof ItemCollectionTag) && (m_Item == null)) {
			throw MaeUtils.createJspTagException(pageContext,	"itemNotFoundInParent");
		}
		// determine if default body was declared
		if (isBodyDefault()) {
			m_DefaultBody = true;
		}
		else {
			m_DefaultBody = false;
		}
		// display in case body declared default
		if (m_DefaultBody) {
			// buildField runs only after the item check, so the item is present except in the two
			// exempt cases above.
			StringBuffer field_section = buildField(); 
			try {
				pageContext.getOut().println(field_section);
			}
			catch (IOException e) {
				throw MaeUtils.asJspTagException(pageContext,e,"ioException_excMsg");
			}
			// With a default body, the tag body is ignored entirely.
			return SKIP_BODY;
		}
		else {
		    return EVAL_BODY_BUFFERED;
		}
	}


	/**
	 * Stores the current error collection in the session object and
	 * <code>clearDown()</code> will be executed as regular closing tag
	 * activity.
	 * @return	Returns <code>javax.servlet.jsp.tagext:EVAL_PAGE</code>
	 *			to continue processing the rest of the page.
	 */
	public int doEndTag() throws JspException {
		try {
			// The map is stored again after the fields have removed the errors they showed.
			if (m_Session != null && m_ErrorCollection != null){
				m_Session.setAttribute("ItemDataValidationFailures", m_ErrorCollection);
			}
		}
		finally {
			// Runs in finally, so a pooled tag instance is reset even if storing the map throws.
			clearDown();
		}
		return EVAL_PAGE;
	}

	
	/**
	 * Each tag derived from this abstract metadata tag will provide
	 * an implementation of this method individually.
	 * @return StringBuffer  that contains an html page
	 *						 which helps for example to select type
	 *						 specific metadata from a list of HTML checkboxes.
	 */
	public abstract StringBuffer buildField() throws JspException; 
	
	
	
	/**
	 * Gets the value from the default tag body.
	 * @return	Return TRUE if the body is "default"/"DEFAULT".
	 *			Return FALSE if the body is null or anything else.
	 */
	private boolean isBodyDefault() throws JspException {
		// The comparison ignores case, so "Default" also selects the default rendering.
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
	 * This method will be implemented by the derived metadata field tag classes
	 * and assigns values to the form field value fields.
	 * @param theMeta
	 */
	abstract void setValues (ItemMetadataWrapper theMeta) throws JspException;
	
	
	/**
	 * Puts the error, value and field name of the passed
	 * ItemMetadataWrapper on the page context. 
	 * @param theMeta
	 */
	void setValuesOnPageContext (ItemMetadataWrapper theMeta) throws JspException {
		pageContext.setAttribute("error",theMeta.error);
		pageContext.setAttribute("formValue",theMeta.value);
		pageContext.setAttribute("formKey",theMeta.fieldName);
	}
	
	
	/**
	 * Writes the buffered body content to the enclosing writer.
	 * 
	 * @return	Returns <code>javax.servlet.jsp.tagext:SKIP_BODY</code>
	 *			so that the body is not evaluated again.
	 */
	public int doAfterBody() throws JspException {
		if (bodyContent != null) {
			try {
				// Copies the buffered body to the writer outside this tag. Returning SKIP_BODY
				// means the body is evaluated only once.
				bodyContent.writeOut(getPreviousOut());
			}
			catch (IOException e) {
				throw MaeUtils.asJspTagException(pageContext,e,"ioException_excMsg");
			}
		}
		return SKIP_BODY;
	}


	/**
	 * Gets the user message of the validation failure stored for the field
	 * and removes it from the error collection.
	 */
	public String getErrorMessage(String theFieldName) {
		// Never returns null. The result is "" when there is no collection, no entry for the
		// field, or no user message.
		String 							error_message = "";
		ItemDataValidationException 	validationEx;
		if (m_ErrorCollection != null) {
			validationEx = (ItemDataValidationException)m_ErrorCollection.get(theFieldName);
			if (validationEx != null) {
				error_message = validationEx.getUserMessage();
				if (error_message == null){
					error_message = "";
				}
				// The entry is removed so each validation error is shown at most once.
				m_ErrorCollection.remove(theFieldName);
			}
		}
		return error_message;
	}

    /**
     * This is a public method for calling on the tag from within another tag.
     * <p>
     * It assigns the item and session from the Tag Mediator and returns the
     * built field, with appropriate information.  It is used for calling the
     * Tag on behalf of another tag (e.g. -the new nested attribute tags).
     * </p>
     * 
	 * @return	Returns the value of {@link #buildField()}, if it is valid.
	 */
	public String buildMarkup() throws JspException {
		// session is set only when the mediator is an IItemTagMediator.
		HttpSession 		session = null;
		IItemTagMediator 	mediator;
		String 				default_body = null;	
		
		// gets tag mediator
		if (m_ITagMediator == null) {
			throw MaeUtils.createJspTagException(pageContext,"tagMediatorNotFound");
		}
		// assigns tag mediator and item and verb
		if (m_ITagMediator instanceof IItemTagMediator) {
			mediator = (IItemTagMediator)m_ITagMediator;
			m_Item = mediator.getItem();	 								// gets item
			session = mediator.getSession();				 		// get session for error checking
			m_ErrorCollection = (HashMap)session.getAttribute("ItemDataValidationFailures");
		}
		// Unlike doStartTag, there is no exemption for verb 3 or collection tags here: an item is
		// always required.
		m_ITagMediator.registerTag(this);                    
		if (m_Item == null) {
			throw MaeUtils.createJspTagException(pageContext,"itemNotFoundInParent"); 
		}
		m_Verb = m_ITagMediator.getVerbId();
		// The verb and display mode are set before buildField runs.
		if (m_Verb == ITagMediator.DISPLAY) {                        			
			setDisplayOnly(true);
		}                
		else {                                             
			setDisplayOnly(false);
		}
		// use field based on meta data type
		default_body = buildField().toString();
		// This writes even a null map. By the servlet API, setting a null value removes the
		// attribute.
		session.setAttribute("ItemDataValidationFailures",m_ErrorCollection);
		return default_body;
	}
	

	/**
	 * This method will be overridden in all sub classes of the metadata field tags 
	 * and will process the value entered on the field for the narrowed type of 
	 * metadata this instance represents.
	 * @param theRequest
	 */
	public abstract boolean processSubmission (HttpServletRequest theRequest) 
					throws JspException;
	
	
}
