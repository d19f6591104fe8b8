package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.IStructure;
import com.brimeria.datatypes.IDataKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * <pre>
 * 
 * 	The searchBranches tag lists the branches below an item, or the site tree
 * of the mediator's site if no item is available.
 * 
 * 	As the list of branches is enumerated in the tag body, the current
 * branch is stored in the page scoped attribute named by the id attribute,
 * and the following page scoped attributes are set:
 * 
 * <p> 	<code>level</code> holds the level of the branch.
 * </p><p> 	<code>leveltab</code> holds the indentation string for the level of the branch.
 * </p> <p>	<code>selected</code> holds a display string that indicates the branch item is selected.
 * <p>	<code>formValue</code> holds the form value of this iteration. 
 * 
 * 	The Envelope and Body attributes control whether the default envelope
 * and body markup is generated.
 * 
 * 	This tag must be used with an AdvancedSearchForm tag as its mediator.
 * 
 * </pre>
 */

public class SearchBranchesTag extends TagColleagueImpl {

	// Name of this tag
	private static final String TAG_NAME = "searchBranches"; 
	
	// Name of FORM_KEY which holds the selected branch, if any, for this form.
	private static final String FORM_KEY = "branch";

	// Corresponds to explicit "Body" convention for this tag.
	private static final String BODY_DEFAULT = "default";
	


//######## INTERNAL PRIVATE MEMBERS
	// Contains the cascade for the leveltab add-in value.
	private static final String LEVEL_TAB_STRING = Defaults.getPart(TAG_NAME, "leveltab");
	// Contains the cascade for the selected add-in value.
	private static final String SELECTED_STRING = Defaults.getPart(TAG_NAME, "selected");
	// The variable in which the LeveTab_string is assembled and cached.
	private static String s_tabs = ""; 
	
	// The name of the page scope id.
	private String m_id;   
	// Controls whether or not the TAGS' body will be written from within this tag's DoStart.
	private String m_body;   
	// Controls whether or not the tag's envelope will be written from within this tag's DoStart.
	private String m_envelope;
	// The item in focus for this tag.
	private IItem m_parentItem;
	// The site in focus for this tag.
	private ISite m_site;
	// The index of the current branch.
	private int  m_index;
	// Whether or not this tag is being rendered outside of its own JSP lifecycle.
	private boolean m_notInJSP = true;
	
	/**
	 * The branches to iterate; m_index points at the one currently exposed to the body.
	 */
	private IStructure[] m_branches;

	// The optional tree depth.
	private Integer m_depth = null;
	// Optional id of the item to be shown as selected.
	private Integer m_selectedId = null;
	// Optional url which is associated with the m_selectedID value.
	private String  m_selectedUrl = null;

//######## SETTERS DEFINED BY THE TAGLIB TLD FILE
	/**
	 * The tag id. 
	 */
	public void setId(String theId) {
		m_id = theId;
	}

	/**
	 * If Default, tag generates its inside text
	 */
	public void setBody(String theBody) {
		m_body = theBody;
	}

	/**
	 * If Default, tag generates its outside text
	 */
	public void setEnvelope(String theEnvelope) {
		m_envelope = theEnvelope;
	}

	/**
	 * Sets the optional tree depth. Negative values are ignored.
	 */
	public void setDepth(Integer depth) {

		// A negative depth keeps the previous value. After clearDown that value is null, and it is
		// passed to getBranches or getSiteTree as is.
		if (depth.intValue() >= 0) {
			 m_depth = depth;
		}
	}

	/**
	 * Sets the url of the item to be shown as selected.
	 */
	public void setSelectedUrl(String selectedUrl) {

			 m_selectedUrl = selectedUrl;
	}

	/**
	 * Sets the id of the item to be shown as selected. Values that are
	 * not positive are ignored.
	 */
	public void setSelectedId(Integer selectedId) {

		// Zero or negative ids keep the previous value. A positive id takes precedence over
		// m_selectedUrl, which is only resolved while no id is set.
		if (selectedId.intValue() > 0) {
			 m_selectedId = selectedId;
		}
	}

	void register() throws JspTagException {
	  // After the inherited registration, the mediator is checked to be an AdvancedSearchFormTag;
	  // anything else aborts the tag.
	  super.register();
	  if (!(m_ITagMediator instanceof AdvancedSearchFormTag)) {
	  	throw MaeUtils.createJspTagException(pageContext,"tagMediatorIsNotAdvancedSearchFormTag");
	  }
	}

	public int doStartTag() throws JspException {

		// Register this tag and if an advanced search form tag 
		// is not found, an exception is thrown. 
		register();

		// Loads the branches before anything is rendered; register must run first so that the
		// mediator is set.
		init();
		// Rendering from within the JSP.
		m_notInJSP = false;

		// Is this an envelope.
		if (isEnvelopeDefault()) {
		write(doEnvelopeStart());
		}

		// Control the skipping of any text within the tag's body
        // and whether or not that text is written out.
		if (isBodyDefault()) {
			write(buildMarkup());
			return (SKIP_BODY);
		}

		// With no branches there is nothing to expose, so the body is skipped.
		if (m_branches.length == 0) {
			return SKIP_BODY;
		}

		// The first branch is exposed in doInitBody, which the container calls only for a
		// non-empty body.
		return EVAL_BODY_BUFFERED;

	}

	public int doEndTag() throws JspException {
		if (isEnvelopeDefault()) {
			write(doEnvelopeEnd());
		}

		clearDown();
		return EVAL_PAGE;
		
	}
	
	public void doInitBody() throws JspException {

        // create the page scope variable, if specified
        doBody();
        
	}

	public int doAfterBody() throws JspException {

		// Write out the body text (if any).
		writeOutBodyContent();

		// Advances to the next branch and re-exposes its variables until every branch has been
		// shown.
		m_index += 1;
		if (m_index < m_branches.length) {

			// Re-set the varaibles that will be available 
			// within the next iteration of the tag's body.
			doBody();
			return EVAL_BODY_BUFFERED;	
		}
		else {
			return SKIP_BODY;
		}
		
	}

	/**
	 * 	Processes the submission for the searchBranches tag.
	 * 
	 * @return true
	 */
	public boolean processSubmission(HttpServletRequest req) {
		return true;
	}

	// Build markup performs init itself since it may be 
	// invoked before this tag's do-methods.

	public String buildMarkup() throws JspException {
		StringBuffer result = new StringBuffer();
        
		// init sets m_parentItem or else m_site, so both being null means init has not run, as
		// when buildMarkup is called outside the JSP lifecycle.
		if (m_parentItem == null && m_site == null) {
		    init();
		}
        
        StringBuffer buff = new StringBuffer();

		String default_body_pattern = getDefaultBody("searchBranches.body");
		String default_body_iterative_pattern = getDefaultBody("searchBranches.body.iteration");

		MsFormat default_format = new SearchBranchesTagFormat(default_body_pattern, default_body_iterative_pattern,this);
        default_format.format("",buff);

		// Is the markup built outside of this tag's JSP lifecycle.
		if (m_notInJSP) {

			result.append(doEnvelopeStart());
			result.append(buff.toString());
			result.append(doEnvelopeEnd());

		}
    	else {
			result = buff;
		} 
		return result.toString();

	}

	// Initialize this tag.

	private void init() throws JspException {

		// With an item, the branches below it are listed; without one, the whole site tree of the
		// mediator's site is used. Any failure is rethrown as a JspTagException.
		m_parentItem = ((IItemTagMediator) m_ITagMediator).getItem();

		try {
			if (m_parentItem != null) {
				m_branches = m_parentItem.getBranches(m_depth);
			} else {
				m_site = ((ISiteTagMediator) m_ITagMediator).getISite();
				m_branches = m_site.getSiteTree(m_depth);
			}
		} catch (Exception ex) {
			throw MaeUtils.asJspTagException(pageContext,ex,"chainedException_excMsg");
		}
	}

	// Initializes this tag's standard page scope variables.
	private void doBody() throws JspException {

		IStructure struct = m_branches[m_index];
		// Set the INamedVariables in this scope.

		if (m_id != null) {

			// Stored in page scope, the default for this form of setAttribute.
			pageContext.setAttribute(m_id, struct);
		}

		// Set the tag's page scoped items in this iterative scope.
		try {
			// The key comes from the branch item or, for a branch without one, from its host's
			// root item. When neither exists, formValue and selected are empty strings.
			IDataKey structKey = null;
			if (struct.getItem() == null) {
				IItem rootItem = struct.getHost().getRootItem();

				if (rootItem != null) {
					structKey = rootItem.getKey();
				}
			}
			else {
				structKey = struct.getItem().getKey();
			}

			pageContext.setAttribute("formValue", structKey == null ? "" : String.valueOf(structKey.getIntKey()));

			pageContext.setAttribute("level", String.valueOf(struct.getLevel()));
			pageContext.setAttribute("leveltab", getLevelTab(struct));
			pageContext.setAttribute("selected", structKey == null ? "" : getSelectedString(structKey));

		} catch (Exception ex) {
			throw MaeUtils.asJspTagException(pageContext,ex,"chainedException_excMsg");
		}
	}

	/**
	 * 	Builds the start of the envelope markup.
	 * 
	 * @return markup representing the start of the search envelope text.
	 * 
	 * @throws JspException if any value encountered is invalid
	 */
	String doEnvelopeStart()
        throws JspException {

		// Build base pattern for envelope
		String pattern = getStartEnvelope(TAG_NAME);
    	// No iteration pattern is passed for the envelope; it is formatted with FORM_KEY, that is
    	// branch, as its argument.
    	MsFormat envelope_format = new SearchBranchesTagFormat(pattern,null,this);
    	StringBuffer buf = new StringBuffer();
     	envelope_format.format(FORM_KEY,buf);

    	return buf.toString();

	}
	
	/**
	 * 	Builds the end of the envelope markup.
	 * 
	 * @return markup representing the end of the search envelope text.
	 */
	String doEnvelopeEnd()  {

		// Build base pattern for envelope
		String pattern = getEndEnvelope(TAG_NAME); 
    	return pattern;
	}

	// Should a default body be appended to the search's markup?
	private boolean isBodyDefault() {
		return BODY_DEFAULT.equals(m_body);
	}
	
	// Should a default envelope be appended to the search's markup?
	private boolean isEnvelopeDefault() {
		return "default".equals(m_envelope);
	}
	
	/**
	 * 	Returns the branches found for this tag.
	 */
	protected IStructure[] getStructures() {

		return m_branches;
    }

	String getLevelTab(IStructure theStruct)
		throws ResourceException, AuthorizationException {

		int level = theStruct.getLevel();
		// For example, a two-character tab string at level 3 needs 6 characters.
		int requiredLength = LEVEL_TAB_STRING.length() * level;
		// s_tabs is shared by all instances and only grows, up to the deepest level requested. The
		// lock on getClass() guards both the appends and the read.
		synchronized (getClass()) {
			while (s_tabs.length() < requiredLength) {
				s_tabs += LEVEL_TAB_STRING;
			}
			return s_tabs.substring(0, requiredLength);
		}
	}
	
	String getSelectedString(IDataKey theStruct)
		throws ResourceException, AuthorizationException {

		// Does the client want the select string to correspond to a particular match with a ITEM ID
		if (m_selectedId == null && m_selectedUrl != null) {

			// The URL is resolved once per use and cached in m_selectedId. If no item matches, the
			// id stays null and the lookup repeats on every call.
			IItem selectedItem = getMediasurface().getItem(getSecurityContextHandle(), m_selectedUrl);
			m_selectedId = selectedItem == null ? null : new Integer(selectedItem.getKey().getIntKey());
		}

		// The match is by integer key, so only the branch whose item key equals the selected id
		// gets SELECTED_STRING.
		if (m_selectedId != null && m_selectedId.intValue() == theStruct.getIntKey()) {
			return SELECTED_STRING;
		}
		return "";
	}

	// overridden so that we can clear down the local variables
	public void clearDown() {

		super.clearDown();
		// Clears the selection and depth too, so a pooled instance starts without previous values.
		// s_tabs is a static cache and is kept.
		m_branches          = null;
		m_depth             = null;
		m_id                = null;
		m_body              = null;
		m_envelope          = null;
		m_parentItem        = null;
		m_selectedUrl       = null;
		m_selectedId        = null;
		m_index             = 0;
		m_notInJSP          = true;
		m_site              = null;
	}
	
}
