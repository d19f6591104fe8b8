/*
 * Renders an item's attach-point choices (hosts and branch items) inside an item page, and turns a
 * submitted form back into host or branch bindings on that item. On render, init() registers with
 * the item tag mediator and builds the site view lookup, the default view and the attach spec. It
 * then either restores the host and branch lists kept in the session after a failed submission, or
 * builds them with APFinder and saves them to the session. Nested tags read those lists and page
 * attributes. On submit, SubmissionProcessor validates the request parameters against the same
 * session lists, records failures in the session map "ItemDataValidationFailures" under a marker
 * key, and otherwise binds the item.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IAttachPoint;
import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.client.IType;
import com.brimeria.client.ItemTree;
import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.ViewData;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * This tag is used to present attach point information within the item page to
 * the user.  It can also be used to process data entered by the user into 
 * attach points.
 * 
 */
public class ItemAttachPointsTag extends TagColleagueImpl {

	/**
	 * Tag name passed to getDefaultBodyForTag and getPart to select this tag's default body and
	 * named parts.
	 */
	static final String TAGNAME = "itemAttachPoints";

	/**
	 * Value of the "apHost" parameter that means the branches choice rather than a numeric host
	 * key; process() treats it, or a missing "apHost", as a branch attach.
	 */
	static final String BRANCHES_SELECT_VALUE = "branches";

	/**
	 * Request parameter holding the integer key of the chosen default view;
	 * SubmissionProcessor.init() parses it.
	 */
	static final String DEFAULT_VIEW_KEY = "apDefaultView";
	
	// A non-null object passed to formatPlaceholder().
	static final Object DUMMY_OBJECT = new Object();

	/**
	 * Key in the session errors map whose presence tells init() that the page is being redrawn
	 * after a failed submission.
	 */
	private static final String AP_ERROR_MARKER =   "apTagErrors";
	/**
	 * Error-map key for a message that applies to the host section as a whole; init() moves it
	 * into m_hostGlobalError.
	 */
	private static final String AP_HOST_ERROR =     "apHostGlobal";
	/**
	 * Error-map key for a message that applies to the branches section as a whole; init() moves it
	 * into m_branchesGlobalError.
	 */
	private static final String AP_BRANCHES_ERROR = "apBranchesGlobal";
	
	/**
	 * Per-host error and status entries use this prefix plus the host key (or the branches value),
	 * for example "apHost-7".
	 */
	static final String AP_HOST_ERR_PREFIX =     "apHost-";
	/**
	 * Per-branch error and status entries use this prefix plus the item key string.
	 */
	static final String AP_BRANCHES_ERR_PREFIX = "apBranches-";
	/**
	 * Serves as both the request parameter prefix for a branch's chosen view and the error-map
	 * prefix that stores it for redisplay.
	 */
	static final String AP_VIEW_ERR_PREFIX =     "apView-";

	/**
	 * Session attribute holding the branch list shown on render; submission reads it back so that
	 * both sides use the same list.
	 */
	private static final String AP_BRANCH_LIST = "apBranchList";
	/**
	 * Session attribute holding the host list shown on render, shared with submission in the same
	 * way as the branch list.
	 */
	private static final String AP_HOST_LIST =   "apHostList";
	
	/**
	 * Name of the tag part holding the hidden default-view markup written in doAfterBody().
	 */
	private static final String VIEW_CONFIG_EXTENSION = "hiddenView";

	// These must be powers of 2
	static final int AP_SELECTED = 1;
	/**
	 * Flags are combined with |= and stored as a decimal string; for example, a branch that is
	 * both selected and primary gets 1|2, stored as "3".
	 */
	static final int AP_PRIMARY =  2; 
	/**
	 * For example, a host that is both selected and root gets 1|4, stored as "5".
	 */
	static final int AP_ROOT =     4; 
	

	/**
	 * Value of m_attachSpec when the item's type is freely attachable; it takes precedence over
	 * any defined attach points.
	 */
	private static final int FREE_ATTACH = 0;
	/**
	 * Value of m_attachSpec when the type is not freely attachable and defines no attach points.
	 */
	private static final int HOST_ONLY_ATTACH = 1; 
	/**
	 * Value of m_attachSpec when the type defines at least one attach point.
	 */
	private static final int DEFINED_ATTACH = 2;


	// Tag attributes
	private List    m_branches;
	/**
	 * Host options built by APFinder or restored from the session.
	 */
	private List    m_hosts;
	/**
	 * Name of a page attribute holding an IType; branches are then limited to items of that type.
	 */
	private String  m_type;
	private boolean m_useEnvelope = false;
	/**
	 * Name of a page attribute holding a collection of IItems to offer as extra branches.
	 */
	private String  m_listId;
	/**
	 * When true, each host's full item tree is walked; when false, only the included items on each
	 * host are listed, sorted by URL.
	 */
	private boolean m_fullTreeScan = true;
	/**
	 * Name of a page attribute holding the IItem where depth counting starts.
	 */
	private String  m_treeRoot;
	/**
	 * Number of tree levels to include below the start point; null means no depth attribute was
	 * given.
	 */
	private Integer m_depth;
	private boolean m_useDefaultBody = false;
	/**
	 * View name matched case-insensitively against the site views; when blank, the site's default
	 * view is used.
	 */
	private String  m_defaultView;
	/**
	 * Lets freely attachable items be offered hosts as well as branches.
	 */
	private boolean m_allowHosts = true;

	
	// Members
	private int         m_attachSpec;
	/**
	 * True when the item counts as attached to a host rather than to branches; display mode uses
	 * it to choose which section to show.
	 */
	private boolean     m_attachedToHost;
	private String      m_hostGlobalError;
	private String      m_branchesGlobalError;
	/**
	 * Site views keyed by ViewKey, built by buildViewsLookup().
	 */
	private Map         m_SiteViews;
	private ViewData    m_defaultViewData;
	private IItem       m_item;
	/**
	 * Non-null only while redrawing after a failed submission; isErrorRedirect() depends on this.
	 */
	private Map         m_errorsList;
	private String      m_branchChooserLabel;
	private String      m_helpMessage;

	/**
	 * Required for reuse.
	 */
	public void clearDown(){

		// Resets the attributes and per-request state to their defaults so that a pooled instance
		// starts afresh; doEndTag() calls this from its finally block.
		super.clearDown();
		m_type = null;
		m_useEnvelope = false;
		m_listId = null;
		m_treeRoot = null;
		m_depth = null;
		m_useDefaultBody = false;
		m_defaultView = null;
		m_allowHosts = true;
		m_fullTreeScan = true;
		m_hostGlobalError = null;
		m_branchesGlobalError = null;
		m_defaultViewData = null;
		m_SiteViews = null;
		m_errorsList = null;
	}

	
	/**
	 * Runs init(), then formats the tag's default body with ItemAttachPointFormat, which fills in
	 * the placeholders with this tag's data.
	 */
	public String buildMarkup()
	    throws JspException {

		init();

		String format;
		try {
			format = getDefaultBodyForTag(TAGNAME);
		}
		catch (IOException e) {
			// An IOException from loading the default body is rethrown as a JSP tag exception.
			throw MaeUtils.asJspTagException(pageContext, e, "ioException_excMsg");
		}
		return formatPlaceholder(format, DUMMY_OBJECT);
	}
	
	
	/**
	 * Provided for the sub-tags of this tag to use.
	 * 
	 * @return A String representing the markup for the attach point hosts.
	 * @throws ResourceException If building the markup fails.
	 */
	String buildMarkupForHosts() 
		throws ResourceException {

		// Each call creates a new sub-tag with this tag as its parent and the same page context;
		// any JspException is rethrown as a ResourceException carrying only its message.
		ItemAttachPointHostsTag hostTag = new ItemAttachPointHostsTag();
		hostTag.setPageContext(pageContext);
		hostTag.setParent(this);
		try {
			return hostTag.buildMarkup();
		}
		catch (JspException exp) {
			throw new ResourceException(exp.getMessage());
		}
	}
	
	
	/**
	 * Provided for the sub-tags of this tag to use.
	 * 
	 * @return A String representing the markup for the attach point branches.
	 * @throws ResourceException If building the markup fails.
	 */
	String buildMarkupForBranches()
		throws ResourceException {
			
		// Works the same way as buildMarkupForHosts(), but for the branches sub-tag.
		ItemAttachPointBranchesTag branchesTag = new ItemAttachPointBranchesTag();
		branchesTag.setPageContext(pageContext);
		branchesTag.setParent(this);
		try {
			return branchesTag.buildMarkup();
		}
		catch (JspException exp) {
			throw new ResourceException(exp.getMessage());
		}
	}
	

	/**
	 * Called to process the tag.  It takes the data in the request and
	 * links the item up to them.  If there is an error, this is recorded
	 * and false is returned.
	 * 
	 * @param  request the current request
	 * @return boolean true if the binding is what is expected, false if
	 *         there was an error.
	 * @throws JspException
	 */
	public boolean processSubmission(HttpServletRequest request)
		throws JspException {
		
		try {
			// Each submission uses a new processor, so no state is kept between requests; any
			// exception, including a NumberFormatException from a bad key, is wrapped.
			return (new SubmissionProcessor(request)).process();
		}
		catch(Exception e) {
			throw MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg");
		}
	}


	
	//
	// TagSupport methods
	//


	public int doStartTag() 
	    throws JspException {
		
		// With body="default", buildMarkup() runs init() and writes the whole markup itself, so
		// the JSP body is ignored.
		if (m_useDefaultBody) {

			write(buildMarkup());
			// Do not process the body, as we have just done that
			// in buildMarkup().
			return SKIP_BODY;
		}
		else {

			// This path must run init() itself, because setScriptingVariables() depends on the
			// attach spec and error state that init() computes.
			init();

			// Give the sub-tags what they request (via a scoped attribute).
			setScriptingVariables();

			return EVAL_BODY_BUFFERED;
		}
	}


	public int doEndTag() 
		throws JspException {

		try {
			// clearDown() runs even if the superclass throws, so a reused instance never keeps
			// this request's state.
			super.doEndTag();
		}
		finally {
			clearDown();
		}
		return super.EVAL_PAGE;
	}


	// Private methods.


	void init() throws JspException {

		// Register with the tag mediator
		register();

		// The item and the verb come from the mediator, so only an item mediator is accepted.
		if (!(m_ITagMediator instanceof IItemTagMediator)) {
			throw MaeUtils.createJspTagException(pageContext,
				"incorrectTagMediator_expected", 
				"IItemTagMediator");
		}

		m_item = ((IItemTagMediator)m_ITagMediator).getItem();
		
		Locale locale = pageContext.getRequest().getLocale();
		// The label is resolved first because the help text is formatted with it as its only
		// argument.
		m_branchChooserLabel = 
		           Messages.getMessage("branchChooserLabel", locale).format(null);

		m_helpMessage  = 
		           Messages.getMessage("apHelpText_label", locale).format(
		                                              new Object[] {(m_branchChooserLabel)});

		try {
			// Order matters: calculateDefaultView() reads m_SiteViews, and APFinder, run later,
			// uses the attach spec and the default view. Any failure here surfaces as a JSP tag
			// exception.
			m_SiteViews = buildViewsLookup(m_item);		
			calculateDefaultView();
			calculateAttachSpec();
		}
		catch (Exception e) {
			throw MaeUtils.asJspTagException(pageContext, e, "errorAccessingAPI_excMsg");
		}

		// SubmissionProcessor writes into the same session map and adds the marker when validation
		// fails.
		Map errorsList = (Map) pageContext.getSession().
		                                       getAttribute("ItemDataValidationFailures");

		// On redisplay, the marker and the two global entries are removed, so the map keeps only
		// per-field entries, keyed by the prefixes above.
		if (errorsList.get(AP_ERROR_MARKER) != null) {

			m_errorsList = errorsList;
			m_errorsList.remove(AP_ERROR_MARKER);

			ItemDataValidationException hostError = 
			                  (ItemDataValidationException) m_errorsList.get(AP_HOST_ERROR);
			if (hostError != null) {
				m_hostGlobalError = hostError.getUserMessage();
				m_errorsList.remove(AP_HOST_ERROR);
			}

			ItemDataValidationException branchError = 
			               (ItemDataValidationException) m_errorsList.get(AP_BRANCHES_ERROR);
			if (branchError != null) {
				m_branchesGlobalError = branchError.getUserMessage();
				m_errorsList.remove(AP_BRANCHES_ERROR);
			}

			// These lists are reused rather than rebuilt so that the redrawn form shows the same
			// options as before, including any branches that addExistingValues() appended for
			// submitted items.
			m_hosts = (List) pageContext.getAttribute(AP_HOST_LIST, PageContext.SESSION_SCOPE);
			m_branches = (List) pageContext.getAttribute(AP_BRANCH_LIST, PageContext.SESSION_SCOPE);
		}
		else {
			// No errors, so use the normal method to obtain the attach point list.
			new APFinder().find();
			// Store the results as scripting variables for use by our nested tags.
			pageContext.setAttribute(AP_HOST_LIST, m_hosts, PageContext.SESSION_SCOPE);
			pageContext.setAttribute(AP_BRANCH_LIST, m_branches, PageContext.SESSION_SCOPE);
		}
	}


	/**
	 * Writes the hidden default-view markup before the buffered body of the nested tags, then
	 * returns SKIP_BODY so the body is evaluated only once.
	 */
	public int doAfterBody()
		throws JspException {

		// Write the hidden default view markup
		write( getDefaultViewMarkup() );
		// Flush out the sub-tags
		writeOutBodyContent();
		return super.SKIP_BODY;
	}


	private String getDefaultViewMarkup() 
		throws JspException {

		return formatPlaceholder(getPart(VIEW_CONFIG_EXTENSION), DUMMY_OBJECT);
	}


	List getAttachPointList() {
		return m_branches;
	}


	List getHostList() {
		return m_hosts;
	}
	

	IItem getItem() {
		return m_item;
	}
	
	
	/**
	 * In display mode, only the section the item is actually attached to is shown. Otherwise hosts
	 * are shown for host-only types, and for free types when allowHosts is set; defined types
	 * never show hosts.
	 */
	boolean shouldShowHosts() {

		if (m_ITagMediator.getVerbId() == ITagMediator.DISPLAY) {
			return m_attachedToHost;
		}
		return (m_attachSpec == HOST_ONLY_ATTACH ||
		        (getAllowHosts() && m_attachSpec == FREE_ATTACH));
	}
	

	/**
	 * Branches are hidden only for host-only types when not in display mode; in display mode they
	 * are shown when the item is not attached to a host.
	 */
	boolean shouldShowBranches() {

		if (m_ITagMediator.getVerbId() == ITagMediator.DISPLAY) {
			return !m_attachedToHost;
		}
		return (m_attachSpec != HOST_ONLY_ATTACH);
	}
	

	/**
	 * With no view name given, the site default view is looked up by key, and it is an
	 * IllegalStateException if that key is absent. With a name, the first view whose name matches
	 * ignoring case is used; if none matches, a JspException is thrown.
	 */
	private void calculateDefaultView() 
		throws AuthorizationException, ResourceException, JspException {
		
		if (m_defaultView == null || m_defaultView.trim().length() == 0) {
			m_defaultViewData = (ViewData) m_SiteViews.get(m_item.getSite().getDefaultViewKey());
			if (m_defaultViewData == null) {
				throw new IllegalStateException(Messages.getMessage("viewKeyNotInList_viewkey", 
				                                                   Locale.getDefault()
				                                                  ).format(
				                          new Object[] {(m_item.getSite().getDefaultViewKey())}));
			}
		}
		else {
			Iterator it = m_SiteViews.entrySet().iterator();
			while(it.hasNext()) {
				ViewData theView = (ViewData) ((Map.Entry)it.next()).getValue();
				if (theView.getName().equalsIgnoreCase(m_defaultView)) {
					m_defaultViewData = theView;
					return;
				}	
			}
			throw MaeUtils.createJspTagException(pageContext, "viewNotFound_viewName", new Object[] {(m_defaultView)});
		}		
	}
	
	
	/**
	 * Maps each site view's key to its ViewData; if two views share a key, the later one wins.
	 */
	private Map buildViewsLookup(IItem item)
	    throws AuthorizationException, ResourceException {
		
		Map result = new HashMap();
		ViewData[] views = item.getSite().getViews();
		for (int i = 0; i < views.length; i++) {
			result.put(views[i].getKey(), views[i]);
		}
		return result;
	}


	/**
	 * For example, a type that is freely attachable but also has defined points is FREE_ATTACH.
	 * When adding, only DEFINED types start out attached to branches. Otherwise, an item with zero
	 * bindings counts as attached to a host.
	 */
	private void calculateAttachSpec()
		throws AuthorizationException, ResourceException {

		IType type = m_item.getType();
		if (type.isFreelyAttachable()) {
			m_attachSpec = FREE_ATTACH;
		}
		else if (type.getAttachPoints().length ==  0) {
			m_attachSpec = HOST_ONLY_ATTACH;
		}
		else {
			m_attachSpec = DEFINED_ATTACH;
		}
		if (m_ITagMediator.getVerbId() == ITagMediator.ADD) {
			m_attachedToHost = (m_attachSpec != DEFINED_ATTACH);
		}
		else {
			m_attachedToHost = (m_item.getBindings().length == 0);
		}
	}


	/**
	 * Valid only after init() has set m_defaultViewData.
	 */
	String getDefaultViewDataKey() {
		return m_defaultViewData.getKey().toString();
	}


	//
	// Tag's attributes accessors.


	public void setDefaultView(String defaultView) {
		m_defaultView = defaultView;
	}
	
	
	public void setType(String type) {
		m_type = type;
	}
	
		
	private PageContext getPageContext() {
		return pageContext;
	}
	
		
	public void setListId(String listId) {
		m_listId = listId;
	}
	

	public void setTreeRoot(String treeRoot) {
		m_treeRoot = treeRoot;
	}
	

	public void setDepth(Integer depth)
		throws JspException {

		// A null depth clears the limit and zero is accepted; only negative values are rejected.
		if (depth != null && depth.intValue() < 0) {
			throw new IllegalArgumentException(
			  Messages.getMessage("depthAboveZero", Locale.getDefault()).format(null));
		}
		
		m_depth = depth;
	}
	
	public void setAllowHosts(String allowHosts) throws JspException {
		// The attribute text is converted to a boolean by MaeUtils.jspBooleanValueOf, which also
		// receives the attribute name.
		m_allowHosts = MaeUtils.jspBooleanValueOf(allowHosts, pageContext, "allowHosts");
	}


	public void setFullTreeScan(String fullTreeScan)
		throws JspException {

		m_fullTreeScan = MaeUtils.jspBooleanValueOf(fullTreeScan, 
		                                        pageContext, "fullTreeScan");
	}
	
	
	boolean getAllowHosts() {
		return m_allowHosts;
	}


	public void setBody(String body) {

		// Only "default", in any case, turns on the default body; any other value, including null,
		// turns it off.
		m_useDefaultBody = "default".equalsIgnoreCase(body);
	}

	
	private void setScriptingVariables() {
		
		// Store the results as scripting variables for use by our nested tags.
		pageContext.setAttribute("showHosts", shouldShowHosts() ? Boolean.TRUE : Boolean.FALSE);
		pageContext.setAttribute("showBranches", shouldShowBranches() ? Boolean.TRUE : Boolean.FALSE);
		pageContext.setAttribute("helpMessage", m_helpMessage);
		if (m_hostGlobalError != null) {
			pageContext.setAttribute("hostsGlobalError", m_hostGlobalError);
		}
		if (m_branchesGlobalError != null) {
			pageContext.setAttribute("branchesGlobalError", m_branchesGlobalError);
		}
	}
		
	public String getPart(String part) {
		return getPart(TAGNAME, part);
	}

	
	public String formatPlaceholder(String formatText, Object item)
		throws JspException {

		// A new formatter is used for each call; item is the object passed to
		// ItemAttachPointFormat.format, and callers pass DUMMY_OBJECT.
		ItemAttachPointFormat format = new ItemAttachPointFormat(formatText, this);
		StringBuffer sb = new StringBuffer();
		format.format(item, sb);
		return sb.toString();
	}


	Map getErrorList() {
		return m_errorsList;
	}


	boolean isErrorRedirect() {

		return (m_errorsList != null);
	}

	String getHelpMessage() {

		return m_helpMessage;
	}

	String getHostGlobalError() {

		return m_hostGlobalError;
	}


	String getBranchesGlobalError() {

		return m_branchesGlobalError;
	}


	int getVerbId() {

		return m_ITagMediator.getVerbId();
	}


	// Private classes.


	private class SubmissionProcessor {

		/**
		 * Tracks one submission: the sets of submitted keys, the mandatory attach points of the
		 * item's type, and the lists saved to the session at render time.
		 */
		private HttpServletRequest m_request;
		/**
		 * Set by addError(); process() returns false when it is true.
		 */
		private boolean m_errors = false;
		
		/**
		 * ItemKeys of the type's mandatory attach points; doBranchesAttach skips these when
		 * binding submitted branches.
		 */
		private Set               m_mandatoryKeys = new HashSet();
		/**
		 * The last mandatory attach point that is also primary, or null if there is none.
		 */
		private IAttachPoint      m_mandatoryPrimary;
		private IAttachPoint[]    m_itemAPs;
		private List              m_displayedHosts;
		/**
		 * This is the list object stored in the session, so entries that addExistingValues() adds
		 * to it are also seen by the redisplay.
		 */
		private List              m_displayedBranches;
		/**
		 * Submitted values as strings; repeated values collapse in the sets, and a missing
		 * parameter gives an empty set.
		 */
		private Set               m_submittedHosts;
		private Set               m_submittedRoots;
		private Set               m_submittedBranches;
		private Set               m_submittedPrimaries;
		
		
		SubmissionProcessor(HttpServletRequest request) {
			
			m_request = request;
			m_displayedHosts = 
			        (List) getPageContext().getAttribute(AP_HOST_LIST, PageContext.SESSION_SCOPE);
			m_displayedBranches = 
			        (List) getPageContext().getAttribute(AP_BRANCH_LIST, PageContext.SESSION_SCOPE);
		}
	
		
		private boolean init()
			throws Exception {

			String[] hosts = m_request.getParameterValues("apHost");
			if (hosts != null) {
				// Sized at 1.75 times the value count; for example, 4 values give an initial
				// capacity of 7.
				m_submittedHosts = new HashSet((int)(hosts.length * 1.75));
				for (int i=0; i < hosts.length; i++) {
					m_submittedHosts.add(hosts[i]);
				}
			}
			else {
				m_submittedHosts = new HashSet();
			}

			String[] branches = m_request.getParameterValues("apBranches");
			if (branches != null) {
				m_submittedBranches = new HashSet((int)(branches.length * 1.75));
				for (int i=0; i < branches.length; i++) {
					m_submittedBranches.add(branches[i]);
				}
			}
			else {
				m_submittedBranches = new HashSet();
			}

			String[] roots = m_request.getParameterValues("apRoot");
			if (roots != null) {
				m_submittedRoots = new HashSet((int)(roots.length * 1.75));
				for (int i=0; i < roots.length; i++) {
					m_submittedRoots.add(roots[i]);
				}
			}
			else {
				m_submittedRoots = new HashSet();
			}

			String[] primaries = m_request.getParameterValues("apPrimary");
			if (primaries != null) {
				m_submittedPrimaries = new HashSet((int)(primaries.length * 1.75));
				for (int i=0; i < primaries.length; i++) {
					m_submittedPrimaries.add(primaries[i]);
				}
			}
			else {
				m_submittedPrimaries = new HashSet();
			}

			// Determine what is mandatory and what isn't
			IItem item = ((IItemTagMediator)m_ITagMediator).getItem();
			IType type = item.getType();

			// Collects mandatory keys and the mandatory primary from the item type's defined
			// attach points.
			m_itemAPs = type.getAttachPoints();
			for (int i = 0; i < m_itemAPs.length; i++){

				IAttachPoint ap = m_itemAPs[i];
				if (ap.isMandatory()) {

					m_mandatoryKeys.add(ap.getItemKey());
					if (ap.isPrimary()) {
						m_mandatoryPrimary = ap;
					}
				}
			}

			// Get the selected default view.
			Map viewLookup = buildViewsLookup(item);
			// If the view key is missing or not an integer, init() returns false, and process()
			// then treats the request as if nothing had been submitted.
			String viewKeyString = m_request.getParameter(DEFAULT_VIEW_KEY);
			int viewKey;
			try {
				viewKey = Integer.parseInt(viewKeyString);
			}
			catch(Exception e) {
				// Missing or unparseable default view.
				return false;
			}
			m_defaultViewData = (ViewData) viewLookup.get(new ViewKey(viewKey));
			
			return true;
		}


		boolean process() 
			throws Exception {
						
			// Steps: parse the parameters, validate them and record any errors for redisplay, then
			// bind either to a host or to the branches.
			if (!init()) {
			
				// There was a bad request.  Act as if nothing was submitted.
				return true;
			}
		
			checkValidationErrors();
			if (m_errors) {
				return false;
			}
			
			// getParameter returns only the first "apHost" value; checkHostSelection has already
			// flagged it as an error when more than one host was submitted.
			String host = m_request.getParameter("apHost");
		
			if (host == null || host.equals(ItemAttachPointsTag.BRANCHES_SELECT_VALUE)) {
				doBranchesAttach();
			}
			else {
				doHostAttach(host);
			}
			return true;
		}


		private void doHostAttach(String host)
			throws AuthorizationException, ResourceException, LockException {

			IItem item = ((IItemTagMediator)m_ITagMediator).getItem();
			// The host value is parsed as an integer host key and resolved through the repository
			// with the request's security context.
			int hostId = Integer.parseInt(host);
			IHost hostObj = MaeUtils.getMediasurface(getPageContext()).getHost(
			                MaeUtils.getSecurityContextHandle(ItemAttachPointsTag.this.getPageContext()),
			                                                           new HostKey(hostId));
			// If "apIsRoot" is absent, the item keeps its current root setting; otherwise
			// Boolean.valueOf gives true only for "true", ignoring case.
			String root = m_request.getParameter("apIsRoot");
			item.bindToHost(hostObj, null == root
			                          ? item.isRoot()
			                          : Boolean.valueOf(root).booleanValue());
		}
		
		
		/**
		 * Pass one, over the displayed branches: when adding, mandatory points are bound;
		 * non-mandatory points that were selected are unbound, and their views are remembered.
		 * Pass two binds each submitted non-mandatory key. For example, item 42 previously bound
		 * with view 3 and resubmitted without an "apView-42" value is bound again with view 3.
		 */
		private void doBranchesAttach()
			throws AuthorizationException, ResourceException, LockException {

			IItem item = ((IItemTagMediator)m_ITagMediator).getItem();
			Map currentViewMap = new HashMap();
			boolean adding = (m_ITagMediator.getVerbId() == ITagMediator.ADD);
			int len = m_displayedBranches.size();
			for (int i = 0; i < len; i++) {
				IPossibleAttachPoint ap = (IPossibleAttachPoint) m_displayedBranches.get(i);
				if (!ap.isHost()) {
					if (adding && ap.isMandatory()) {
						// Mandatory attach points are bound when adding.
						item.bindToItem(ap.getItem().getKey(), 
						                ap.isPrimary(),
						                ap.getView().getKey());
					}
					else if (!ap.isMandatory() && ap.isSelected()) {
						
						// Unbind previously selected items, remembering their views;
						// those still submitted are bound again below.
						ItemKey key = ap.getItem().getKey();
						currentViewMap.put(key, ap.getView().getKey());
						
						item.unbindFromItem(key);
					}
				}
			}
			
			Iterator i = m_submittedBranches.iterator();
			while(i.hasNext()) {
				
				String keyString = (String) i.next();
				// A key that is not an integer throws NumberFormatException, which
				// processSubmission wraps.
				ItemKey itemKey = new ItemKey(Integer.parseInt(keyString));
				
				// Mandatory attach points may also be submitted; skip them.
				if (!m_mandatoryKeys.contains(itemKey)) {
					
					String viewString = m_request.getParameter(AP_VIEW_ERR_PREFIX + 
					                                                      keyString);
					ViewKey viewKey;
					// The view is chosen in this order: the submitted view, then the view
					// remembered from the old binding, then the default view chosen in the form.
					if (viewString != null) {
						viewKey = new ViewKey(Integer.parseInt(viewString));
					}
					else {
						viewKey = (ViewKey) currentViewMap.get(itemKey);
						if (viewKey == null) {
							viewKey = m_defaultViewData.getKey();
						}
					}
					item.bindToItem(itemKey, 
					                m_submittedPrimaries.contains(keyString),
					                viewKey);

				}
			}
		}


		/**
		 * Runs the host, primary and view checks. If any of them fails, it records the user's
		 * current choices and adds the marker that init() looks for on the next render.
		 */
		private void checkValidationErrors() 
			throws Exception {
			
			Map errorsList = (Map) getPageContext().getSession().
			                              getAttribute("ItemDataValidationFailures");
			checkHostSelection(errorsList);
			checkPrimaryAttachPoints(errorsList);
			checkMultipleViewValues(errorsList);

			if (m_errors) {
				addExistingValues(errorsList);
				// Add a Marker so that the boundData methods know to 
				// expect errors on the Attach Points when they come
				// to get the data.
				errorsList.put(AP_ERROR_MARKER, 
				               new ItemDataValidationException(AP_ERROR_MARKER, "", ""));
			}
		}
			
		
		/**
		 * Stores the submitted state as status entries so that the redrawn form can restore the
		 * user's choices. Any message already on an entry is kept by setStatus().
		 */
		private void addExistingValues(Map errorsList)
			throws AuthorizationException, ResourceException, JspException {
			
			String view;

			int len = m_displayedHosts.size();
			for (int i = 0; i < len; i++) {
				
				// Hosts get an entry even when nothing is set, with a null status; for example, a
				// host submitted as both host and root gets "5".
				int status = 0;
				
				IHostAttachPoint ap = (IHostAttachPoint) m_displayedHosts.get(i);
				String hostKey = 
				          ap.isBranchesSelector() ? ItemAttachPointsTag.BRANCHES_SELECT_VALUE
				                                  : ap.getHost().getKey().toString();
		
				if (m_submittedHosts.contains(hostKey)) {
					status |= AP_SELECTED;
				}

				if (m_submittedRoots.contains(hostKey)) {
					status |= AP_ROOT;
				}
				setStatus(errorsList, AP_HOST_ERR_PREFIX + hostKey, 
				          status == 0 ? null : String.valueOf(status));
			}
			
			// A submitted branch missing from the displayed list is fetched by key and appended
			// with level 0, so that it appears again on redisplay.
			Iterator iter = m_submittedBranches.iterator();
			while(iter.hasNext()) {
				
				String keyString = (String) iter.next();
				ItemKey submittedItemKey = new ItemKey(Integer.parseInt(keyString));
				
				// Add submitted attach points that are not on the displayed list
				len = m_displayedBranches.size();
				boolean keyFound = false;
				for (int i = 0; i < len; i++) {
					
					IPossibleAttachPoint ap = (IPossibleAttachPoint) m_displayedBranches.get(i);
					if (ap.isHost()) {
						continue;
					}

					if (ap.getItem().getKey().equals(submittedItemKey)) {
						keyFound = true;
					}
				}
				if (!keyFound) {

					IItem newItem = 
					           MaeUtils.getMediasurface(getPageContext()).getItem(
					            (MaeUtils.getSecurityContextHandle(ItemAttachPointsTag.this.getPageContext())),
					                                                 submittedItemKey);
					m_displayedBranches.add(createGenericPaP(newItem, 
					                                                              m_itemAPs, 
					                                                              null, 
					                                                              m_mandatoryPrimary != null,
					                                                              m_defaultViewData));
				}
			}

			// Do this last so as not to confuse the code above.
			len = m_displayedBranches.size();
			for (int i = 0; i < len; i++) {
				
				IPossibleAttachPoint ap = (IPossibleAttachPoint) m_displayedBranches.get(i);
				if (ap.isHost()) {
					continue;
				}

				// For example, a submitted branch that is also in the primaries gets "3"; a branch
				// with status 0 gets no status entry.
				int status = 0;
				String key = ap.getItem().getKey().toString();
								
				if (m_submittedBranches.contains(key)) {
					status |= AP_SELECTED;
				}

				if (m_submittedPrimaries.contains(key)) {
					status |= AP_PRIMARY;
				}
				
				// Only record a status when the attach point is selected or primary
				if (status != 0) {
					setStatus(errorsList, AP_BRANCHES_ERR_PREFIX + key, String.valueOf(status));
				}
				
				// The submitted view is copied into an entry under the view prefix.
				view = m_request.getParameter(AP_VIEW_ERR_PREFIX + key);
				if (view != null) {
					setStatus(errorsList, AP_VIEW_ERR_PREFIX + key, view);
				}
			}
		}
		
		
		/**
		 * More than one submitted host flags every one of them. Each root value must also be among
		 * the submitted hosts, and a root value of "false" is reported under the
		 * branches-selector-root message.
		 */
		private void checkHostSelection(Map errorsList)
			throws JspException {

			if (m_submittedHosts.size() > 1) {

				logIncorrectJsp("Should only allow one host to be selected");

				Iterator iter = m_submittedHosts.iterator();
				while(iter.hasNext()) {
					addError(errorsList, AP_HOST_ERR_PREFIX + iter.next(), 
					                                               "multipleHosts");
				}
			}

			Iterator iter = m_submittedRoots.iterator();
			while(iter.hasNext()) {
				String root = (String) iter.next();
				if (root.equals("false")) {
					logIncorrectJsp("Branches selector should not be allowed to be root");
					addError(errorsList, AP_HOST_ERR_PREFIX + root, "branchesSelectorRoot");
				}
				else {
					if (!m_submittedHosts.contains(root)) {
						addError(errorsList, AP_HOST_ERR_PREFIX + root, "rootSetWithoutHost");
					}
				}
			}
		}
		
		
		/**
		 * An item's view parameter may repeat, but all its values must agree; for example,
		 * ["2","2"] passes and ["2","3"] is flagged.
		 */
		private void checkMultipleViewValues(Map errorsList)
			throws ResourceException, AuthorizationException {
			
			// This ensures that the view value is the same for all ap's of the same item
			Iterator i = m_submittedBranches.iterator();
			while (i.hasNext()) {
				
				String itemKey = (String) i.next();
				String[] views = m_request.getParameterValues(AP_VIEW_ERR_PREFIX + itemKey);
				
				if ((views != null) && 
				    (views.length > 1) && 
				    ((new HashSet(Arrays.asList(views))).size() > 1)) {
					addError(errorsList, AP_BRANCHES_ERR_PREFIX + itemKey, 
					         "multipleViewsPerAP");
				}
			}
		}
			
	
		
		/**
		 * Applies only when no host was submitted or the branches value was among them. Exactly
		 * one primary is required; it must match any mandatory primary, and it must be either
		 * mandatory or among the submitted branches.
		 */
		private void checkPrimaryAttachPoints(Map errorsList)
			throws ResourceException, AuthorizationException {

			// Only checked when no host or the "Branches" node is selected.
			String[] hosts = m_request.getParameterValues("apHost");
			if (hosts != null) {
				Set hostSet = new HashSet(Arrays.asList(hosts));
				if (!hostSet.contains(ItemAttachPointsTag.BRANCHES_SELECT_VALUE)) {
					return;
				}
			}
			
			if (m_submittedPrimaries.isEmpty()) {
				addError(errorsList, AP_BRANCHES_ERROR, "noPrimaryAP");	
			}
			else if (m_submittedPrimaries.size() > 1) {
				Iterator i = m_submittedPrimaries.iterator();
				while(i.hasNext()) {
					logIncorrectJsp("Should only allow one primary attach point to be selected");
					addError(errorsList, AP_BRANCHES_ERR_PREFIX + i.next(), 
					                                              "multiplePrimaryAP");
				}
			}
			else {
				// The single primary key is also parsed as an integer below, so a non-numeric
				// value throws NumberFormatException.
				String primary = (String) m_submittedPrimaries.iterator().next();

				if (m_mandatoryPrimary != null) {
					if (!m_mandatoryPrimary.getItemKey().toString().equals(primary)) {
						logIncorrectJsp("Should not allow attach points to be primary "+
						                "when ap.canBePrimary() is false");
						addError(errorsList, AP_BRANCHES_ERR_PREFIX + primary,
						                           "primaryOtherThanMandatory_mand", 
						 new Object[] {(m_mandatoryPrimary.getItem().getFullName())});
					}
				}
				
				boolean primarySelected = (m_mandatoryKeys.contains(
				                             new ItemKey(Integer.parseInt(primary))) ||
				                           m_submittedBranches.contains(primary));
				if (!primarySelected) {
					addError(errorsList, AP_BRANCHES_ERR_PREFIX + primary, 
					                                                "primarySetWithoutAP");
				}
			}
		}
			
		
		/**
		 * Writes a warning with the request URL to the servlet context log; the URL is printed as
		 * null for requests that are not HTTP.
		 */
		private void logIncorrectJsp(String message) {
			ServletRequest req = getPageContext().getRequest();
			StringBuffer url = null;
			if (req instanceof HttpServletRequest) {
				url = HttpUtils.getRequestURL((HttpServletRequest) req);
			}
			getPageContext().getServletContext().log(
			           "WARNING (ItemAttachPointsTag): "+
			           "Tag is not used correctly in the JSP (" + message + ")"+
			           "\n\tRequest URL is " + url);
		}

		
		/**
		 * Replaces the entry with a new one carrying the given status, keeping the user message
		 * from any existing entry.
		 */
		private void setStatus(Map errorsList, String field, String status) {

			String mesg = null;
			Object err = errorsList.get(field);
			if (err != null) {
				mesg = ((ItemDataValidationException)err).getUserMessage();
			}
			errorsList.put(field, new ItemDataValidationException(field, mesg, status));
		}
		

		private void addError(Map errorsList, String field, String errorKey) {
			addError(errorsList, field, errorKey, null);
		}
		

		/**
		 * Messages for the same field are joined; for example, "A" followed by "B" gives "A Also,
		 * B". The new entry carries no status.
		 */
		private void addError(Map errorsList, String field, String errorKey, Object[] arg) {

			m_errors = true;
			String mesg = Messages.getMessage(errorKey, m_request.getLocale()
			                                                   ).format(arg);
			Object err = errorsList.get(field);
			if (err != null) {
				mesg = ((ItemDataValidationException)err).getUserMessage() +
				       " Also, " + mesg;
			}
			errorsList.put(field, new ItemDataValidationException(field, mesg, null));
		}
	}
	
	
	private class APFinder {
		
		/**
		 * Items from the page attribute named by listId; they are considered only when not in
		 * display mode and the type is not host-only.
		 */
		private Collection m_explicitItems;
		private IType      m_typeFilter;
		private IItem      m_treeItem;
		private boolean    m_adding;
		private boolean    m_displaying;
		/**
		 * True when any of list, tree root, depth or type is given. Tree walking then adds only
		 * included items or items that pass the tree and type filters.
		 */
		private boolean    m_filterAps = false;
		private boolean    m_mandatoryPrimaryExists = false;
		private boolean    m_treeSet = false;
		/**
		 * Depth used when no depth attribute is given.
		 */
		private int        m_startDepth;
		
		/**
		 * Keyed by ItemKey: the type's defined attach points, the items to include, and the item's
		 * current links.
		 */
		private Map        m_attachPoints;
		private Map        m_includeItems;
		private Map        m_links;
		private ViewData   m_siteDefaultView;
		

		/**
		 * The branch and host lists are replaced with new lists before the scan, so earlier
		 * results are not kept.
		 */
		void find()
			throws JspException {
			
			try {
				init();
				
				ItemAttachPointsTag.this.m_branches = new ArrayList();
				ItemAttachPointsTag.this.m_hosts = new ArrayList();
				doFind();
			}
			catch (AuthorizationException ae) {
				throw MaeUtils.asJspTagException(getPageContext(), ae, 
				                                       "errorAccessingAPI_excMsg");
			}
			catch (ResourceException re) {
				throw MaeUtils.asJspTagException(getPageContext(), re,
				                                       "errorAccessingAPI_excMsg");
			}
		}		


		/**
		 * Each attribute names a page attribute found in any scope with findAttribute. A missing
		 * value or one of the wrong type becomes a JspException naming the missing attribute kind.
		 */
		private void init() 
			throws AuthorizationException, ResourceException, JspException {

			m_adding = ItemAttachPointsTag.this.m_ITagMediator.getVerbId() == ITagMediator.ADD;
			m_displaying = ItemAttachPointsTag.this.m_ITagMediator.getVerbId() == ITagMediator.DISPLAY;
			if (ItemAttachPointsTag.this.m_listId != null) {
				try {
					m_explicitItems = (Collection) getPageContext().
					               findAttribute(ItemAttachPointsTag.this.m_listId);
				}
				catch (ClassCastException e) {
					throw MaeUtils.createJspTagException(getPageContext(),
						"missingListId");
				}
				if (m_explicitItems == null) {
					throw MaeUtils.createJspTagException(getPageContext(),
						"missingListId");
				}
				m_filterAps = true;
			}
			m_startDepth = 1000000;
			if (ItemAttachPointsTag.this.m_treeRoot != null || ItemAttachPointsTag.this.m_depth != null) {
				m_filterAps = true;
				m_treeSet = true;
				if (ItemAttachPointsTag.this.m_treeRoot != null) {
					try {
						m_treeItem =
						  (IItem) getPageContext().findAttribute(ItemAttachPointsTag.this.m_treeRoot);
					}
					catch (ClassCastException e) {
						throw MaeUtils.createJspTagException(getPageContext(),
							"missingTreeRoot");
					}
					if (m_treeItem == null) {
						throw MaeUtils.createJspTagException(getPageContext(),
							"missingTreeRoot");
					}
				}
				if (ItemAttachPointsTag.this.m_depth != null) {
					m_startDepth = ItemAttachPointsTag.this.m_depth.intValue();
				}
			}
			if (ItemAttachPointsTag.this.m_type != null) {
				try {
					m_typeFilter =
					  (IType) getPageContext().findAttribute(ItemAttachPointsTag.this.m_type);
				}
				catch (ClassCastException e) {
					throw MaeUtils.createJspTagException(getPageContext(),
						"missingType");
				}
				if (m_typeFilter == null) {
					throw MaeUtils.createJspTagException(getPageContext(),
						"missingType");
				}
				m_filterAps = true;
			}
			// Host entries and unsorted branches use the site's default view here, not the tag's
			// chosen default view.
			ViewKey defaultView = ItemAttachPointsTag.this.m_item.getSite().getDefaultViewKey();
			m_siteDefaultView = (ViewData) ItemAttachPointsTag.this.m_SiteViews.get(defaultView);
		}

		private void doFind()
			throws AuthorizationException, ResourceException, JspException {

			m_attachPoints    = new HashMap();
			m_includeItems    = new HashMap();
			m_links           = new HashMap();

			// Each defined attach point is registered by its item key; which of them are also
			// included depends on fullTreeScan and whether the point is mandatory.
			IAttachPoint[] aps = ItemAttachPointsTag.this.m_item.getType().getAttachPoints();
			for (int i = 0; i < aps.length; i++) {
				IItem item = aps[i].getItem();
				m_attachPoints.put(item.getKey(), aps[i]);
				if (!ItemAttachPointsTag.this.m_fullTreeScan || aps[i].isMandatory()) {
					// Include every attach point, or only the mandatory ones on a full tree scan
					m_includeItems.put(item.getKey(), item);
					// A mandatory primary point is noted only when it is also included, and the
					// flag is passed to every attach point built afterwards.
					if (aps[i].isMandatory() && aps[i].isPrimary()) {
						m_mandatoryPrimaryExists = true;
					}
				}
			}

			// An explicit item is included only if its type is linkable and the attach spec is
			// FREE_ATTACH or the item is one of the defined attach points.
			if (m_explicitItems != null && !m_displaying) {
				if (ItemAttachPointsTag.this.m_attachSpec != ItemAttachPointsTag.HOST_ONLY_ATTACH) {
					// If this type is only attachable to hosts, we don't need to
					// check list of items, since they will not be bound in any case.
					Iterator iter = m_explicitItems.iterator();
					while (iter.hasNext()) {
						IItem item;
						try {
							item  = (IItem) iter.next();
						}
						catch (ClassCastException e) {
							throw MaeUtils.createJspTagException(getPageContext(),
							                                           "listElemNotItem");
						}
						if (item.getType().isLinkable() && 
						       (ItemAttachPointsTag.this.m_attachSpec == ItemAttachPointsTag.FREE_ATTACH || m_attachPoints.containsKey(item.getKey()))) {
							m_includeItems.put(item.getKey(), item);
						}
					}
				}
			}
			// The parents of existing bindings are always included, and their links are recorded
			// for views and selection state. If bindings cannot be read, both maps are left as
			// they are.
			try {
				ILink[] currentLinks = ItemAttachPointsTag.this.m_item.getBindings();
				for (int i = 0; i < currentLinks.length; i++) {
					IItem item = currentLinks[i].getParentItem();
					ItemKey key = item.getKey();
					m_includeItems.put(key, item);
					m_links.put(key, currentLinks[i]);
				}
			}
			catch (AuthorizationException ae) {
				// No current bindings to include.
			}
			catch (IllegalStateException ise) {
				// No current bindings to include.
			}
			List hosts = Arrays.asList(ItemAttachPointsTag.this.m_item.getSite().getHosts());
			// Hosts are sorted by name, ignoring case; a host whose name cannot be read compares
			// as equal.
			Collections.sort(hosts, new Comparator() {
						public int compare(Object o1, Object o2) {
					IHost h1 = (IHost) o1;
					IHost h2 = (IHost) o2;
					try {
						return h1.getName().compareToIgnoreCase(h2.getName());
					}
					catch(Exception e) {
						return 0;		
					}
				}
			});
			ItemAttachPointsTag.this.m_hosts = new ArrayList();
			for (int i = 0; i < hosts.size(); i++) {
				findForHost((IHost) hosts.get(i), !ItemAttachPointsTag.this.m_fullTreeScan, aps);
			}
			// The branches-selector host entry goes last. It is omitted for host-only types, and
			// in display mode it appears only when the item is attached to branches.
			if (ItemAttachPointsTag.this.m_attachSpec != ItemAttachPointsTag.HOST_ONLY_ATTACH &&
			    (!m_displaying || !ItemAttachPointsTag.this.m_attachedToHost)) {
				ItemAttachPointsTag.this.m_hosts.add(new BranchesHostAttachPoint(!ItemAttachPointsTag.this.m_attachedToHost, ItemAttachPointsTag.this.m_branchChooserLabel));
			}
		}


		private void findForHost(IHost host, boolean ignoreTree, IAttachPoint[] aps)
			throws AuthorizationException, ResourceException {

			// The host's tree is fetched only on a full tree scan.
			ItemTree tree = ignoreTree ? null : host.getStructure(-1);
			boolean hostSelected = false;
			// A host counts as selected only when the item has no links: either it is the item's
			// host, or, if that is unavailable, it is the site's default host.
			if (m_links.size() == 0) {
				try {
					hostSelected = host.equals(ItemAttachPointsTag.this.m_item.getHost());
				}
				catch (IllegalStateException ise) {
					// No host available for the item; compare with the site default.
					hostSelected = host.equals(ItemAttachPointsTag.this.m_item.getSite().getDefaultHost());
				}
			}
			boolean isRoot;
			if (m_adding) {
				isRoot = false;
			}
			else {	
				isRoot = ItemAttachPointsTag.this.m_item.isRoot();
			}
			// Host options are offered unless the type has defined points; in display mode only
			// the selected host is listed.
			if (ItemAttachPointsTag.this.m_attachSpec != ItemAttachPointsTag.DEFINED_ATTACH &&
			    (!m_displaying || hostSelected)) {
				ItemAttachPointsTag.this.m_hosts.add(new HostAttachPoint(host, m_siteDefaultView, 
				                                              hostSelected, isRoot));
			}
			if (ItemAttachPointsTag.this.m_attachSpec != ItemAttachPointsTag.HOST_ONLY_ATTACH) {
				// A host header entry is added before its branches and removed again at the end if
				// no branch followed it; for example, a size of 5 after adding that is still 5
				// means the entry at index 4 is removed.
				PotentialHostAttachPoint hap = new PotentialHostAttachPoint(host, m_siteDefaultView);
				ItemAttachPointsTag.this.m_branches.add(hap);
				int listLength = ItemAttachPointsTag.this.m_branches.size();
				if (ignoreTree) {
					// Without a tree, the included items on this host are sorted by URL, and an
					// item with the same URL as an earlier one replaces it. The view comes from
					// the item's link, or from the site default view.
					TreeMap sortedMap = new TreeMap();
					Iterator iter = m_includeItems.keySet().iterator();
					while (iter.hasNext()) {
						IItem theItem = (IItem) m_includeItems.get(iter.next());
						if (theItem.getHost().equals(host)) {
							ILink theLink = (ILink) m_links.get(theItem.getKey());
							ViewData linkView = m_siteDefaultView;
							if (theLink != null) {
								linkView = (ViewData) ItemAttachPointsTag.this.m_SiteViews.get(theLink.getViewKey());
							}
							sortedMap.put(theItem.getUrl(), 
							               createGenericPaP(theItem, 
							                                                aps,
							                                                theLink, 
							                                                m_mandatoryPrimaryExists, 
							                                                linkView));
						}
					}
					Iterator iter1 = sortedMap.keySet().iterator();
					while (iter1.hasNext()) {
						ItemAttachPointsTag.this.m_branches.add(sortedMap.get(iter1.next()));
					}
				}
				else {
					// With a tree root, depth is -1 until the root is reached, and the root's
					// children then start at the start depth; otherwise counting starts at the
					// start depth from the top level.
					int depth = m_treeItem == null ? m_startDepth : -1;
					iterateTree(tree, 1, depth);
				}
				if (ItemAttachPointsTag.this.m_branches.size() == listLength) {
					ItemAttachPointsTag.this.m_branches.remove(listLength - 1);
				}
			}
		}


		/**
		 * Walks the tree depth first, adding candidates in tree order. The item being edited, and
		 * everything below it, is skipped unless adding.
		 */
		private void iterateTree(ItemTree branch, int level, int depth)
			throws AuthorizationException, ResourceException {

			IItem[] children = branch.getChildItems();
			for (int i = 0; i < children.length; i++) {
				IItem child = children[i];
				ItemKey key = child.getKey();
				boolean isTreeRoot = child.equals(m_treeItem);
				if ((m_adding || !ItemAttachPointsTag.this.m_item.getKey().equals(key)) && 
				    (ItemAttachPointsTag.this.m_attachSpec == ItemAttachPointsTag.FREE_ATTACH || m_attachPoints.containsKey(key))){
					if (m_displaying) {
						if (m_includeItems.containsKey(key)) {
							addAp(child, level);
						}
					}
					else {
						if (m_filterAps) {
							if (m_includeItems.containsKey(key)) {
								addAp(child, level);
							}
							else if (m_treeSet || m_typeFilter != null) {
								// For example, with depth 2 and no tree root, top-level children
								// (depth 2) and their children (depth 1) pass, but grandchildren
								// (depth 0) do not; the tree-root item itself always passes.
								if ((!m_treeSet || isTreeRoot || depth > 0) &&
								    (m_typeFilter == null || 
					                   (m_typeFilter.equals(child.getType())))) {
									addAp(child, level);
								}
							}
						}
						else {
							addAp(child, level);
						}
					}
				}
				// The item being edited is not walked into, so its descendants are never offered
				// unless adding.
				if (m_adding || !ItemAttachPointsTag.this.m_item.getKey().equals(key)) {
					iterateTree(branch.getSubTree(child), level + 1, isTreeRoot ? m_startDepth : depth - 1);
				}
			}
		}


		private void addAp(IItem item, int level)
			throws AuthorizationException, ResourceException {

			ItemKey key = item.getKey();
			ILink link = (ILink) m_links.get(key);
			IAttachPoint ap = (IAttachPoint) m_attachPoints.get(key);
			ViewData view;
			// The view is chosen in this order: the attach point's own view, then the existing
			// link's view, then the tag's default view.
			if (ap != null && ap.getViewKey() != null) {
				view = (ViewData) ItemAttachPointsTag.this.m_SiteViews.get(ap.getViewKey());
			}
			else if (link != null) {
				view = (ViewData) ItemAttachPointsTag.this.m_SiteViews.get(link.getViewKey());
			}
			else {
				view = ItemAttachPointsTag.this.m_defaultViewData;
			}
			
			PotentialAttachPoint pap = new PotentialAttachPoint(item, ap, link, view,
			                                                                m_mandatoryPrimaryExists, 
			                                                                level);
			ItemAttachPointsTag.this.m_branches.add(pap);
		}
	}

	//
	// Utility method.
	//


	private PotentialAttachPoint createGenericPaP(IItem item, 
	                                                                    IAttachPoint[] itemAPs, 
	                                                                    ILink link,
	                                                                    boolean mandatoryPrimaryExists, 
	                                                                    ViewData attachView) 
	    throws AuthorizationException, ResourceException {
		
		// Check the type for defined attach points.
		IAttachPoint ap = null;
		// The first defined attach point with the same item key is used, or null if none matches;
		// the result is always built with level 0.
		for (int i = 0; i < itemAPs.length; i++) {
			if (itemAPs[i].getItem().getKey().equals(item.getKey())) {
				ap = itemAPs[i];
				break;
			}
		}
		return new PotentialAttachPoint(item, ap, link, attachView, mandatoryPrimaryExists, 0);		
	}		
}
