package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.IStatus;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Tag that iterates over the {@code IStatus}es of the site of the target item
 * (or of the mediating site when there is no item). With <i>body="default"</i>
 * the default body template is written; otherwise the tag's body is evaluated
 * once per status, exposing it under the <i>id</i> attribute. With
 * <i>envelope="default"</i> the output is wrapped in the default envelope,
 * which uses the multiple-selection variant when <i>multiple</i> is
 * {@code true} or {@code yes}.
 */
public class SearchStatusesTag extends TagColleagueImpl {

	private static final String TAG_NAME = "searchStatuses";

	/*
	 * The key to use when submitting any criteria needed to filter Statuses value
	 */
	static final String FORM_KEY = "status";

	// ----- Class attributes -------------------------------------------

	private String m_Id;

	private String m_Body;

	private String m_Envelope;

	private String m_Multiple;

	private IItem m_TargetItem;

	private IStatus[] m_Statuses;

	private int m_Index; // iteration

	/**
	 * This flag stays true until doStartTag runs. While it is true, buildMarkup adds the envelope
	 * itself, because doStartTag and doEndTag did not write one.
	 */
	private boolean m_notInJSP = true; // default - not in a JSP

	// ----- Overrides from TagColleagueImpl ----------------------------

	/**
	 * Resets all instance fields to their initial values.
	 * @see com.brimeria.client.taglib.TagColleagueImpl#clearDown()
	 */
	public void clearDown() {
		// This runs from doEndTag, so a reused handler starts with no attributes, statuses or
		// index left over from its previous use.
		super.clearDown();
		m_Body = null;
		m_Envelope = null;
		m_Id = null;
		m_Index = 0;
		m_Multiple = null;
		m_TargetItem = null;
		m_Statuses = null;
		m_notInJSP = true;
	}

	// ----- Getters/setters --------------------------------------------

	/**
	 * @param theId the name of the variable which will be set to the current
	 * 				bean in <i>body</i>
	 */
	public void setId(String theId) {
		m_Id = theId;
	}

	/**
	 * @param theBody takes the values: <dl>
	 * 					<dt>default</dt>
	 * 					<dd>apply the default-body fragment  returned from
	 * 								{@link TagColleagueImpl#getDefaultBody(String)} </dd>
	 * 					<dt>&lt;other&gt;</dt>
	 * 					<dd>the tag's body is evaluated once per status</dd>
	 * 				  </dl>
	 */
	public void setBody(String theBody) {
		m_Body = theBody;
	}

	/**
	 * Used in combination with the tag's <i>envelope</i> qualifier value.
	 * 
	 * @param theMultiple {@code true} or {@code yes} selects the
	 * 				multiple-selection envelope
	 */
	public void setMultiple(String theMultiple) {
		m_Multiple = theMultiple;
	}

	/**
	 * @param theEnvelope takes the values:<dl>
	 * <dt>default</dt>
	 *    	<dd>the output is wrapped in the default envelope</dd>
	 * <dt>&lt;other&gt;</dt>
	 *    	<dd>no envelope is written</dd>
	 * </dl>
	 */
	public void setEnvelope(String theEnvelope) {
		m_Envelope = theEnvelope;
	}

	// ----- Overrides from TagSupport ----------------------------------

	/**
	 * <c>Overrides TagSupport.doStartTag()</c>
	 * 
	 * Determines which formatting to apply to this tags body and writes
	 * the body header to the tag's PageContext.
	 * 
	 * @return int ({@code Tag.SKIP_BODY} If tag's body left as default</br>
	 * or {@code Tag.EVAL_BODY_AGAIN}
	 * @throws JspException
	 * 
	 */
	public int doStartTag() throws JspException {
		// init reads m_ITagMediator, so it must run after register().
		register();
		init();
        // The flag is cleared before the default body is built, so buildMarkup does not add a
        // second envelope. The envelope is written here only when envelope="default".
        m_notInJSP = false;
		if (isEnvelope()) {
			write(doEnvelopeStart( ));
		}
		if (isBody()) {
			// Use the default body. Just write out the envelope and call it a day.
			write(buildMarkup());
			return SKIP_BODY;
		}
		else {
			// This exposes the status at index 0 before the body is first evaluated. doAfterBody
			// moves through the remaining statuses.
			if (m_Statuses.length == 0)
				return SKIP_BODY;
			doBody();
			return EVAL_BODY_AGAIN;
		}
	}

	/**
	 * <p>Closes the envelope if defined and resets the tag.</p>
	 * 
	 * @throws JspException
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag() TagSupport.doEndTag()
	 */
	public int doEndTag() throws JspException {
		if (isEnvelope()) {
			write(doEnvelopeEnd( ));
		}

		// Reset happens after the end envelope is written, because isEnvelope still needs
		// m_Envelope at that point.
		clearDown();
		return EVAL_PAGE;
	}    

	/**
	 * <p>Used with the {@code <ms:searchStatuses>} tag when the body of the
	 * tag has code inserted from the BodyContent object.</p>
	 * @see javax.servlet.jsp.tagext.Tag#doAfterBody()
	 */
	public int doAfterBody() throws JspException {
		writeOutBodyContent();

		// The index is advanced and then tested. With 3 statuses the body runs for indices 0, 1
		// and 2, and SKIP_BODY is returned after the third.
		m_Index++;
		if (m_Index < m_Statuses.length) {
			doBody();
			return EVAL_BODY_AGAIN;
		}
		return SKIP_BODY;
	}

	/** No submission is handled by this tag
	 * 
	 * @param req The request (ignored)
	 * @return false always
	 */
	public boolean processSubmission(HttpServletRequest req) {
		return false;
	}

	/**
	 * @see com.brimeria.client.taglib.TagImpl#buildMarkup()
	 */
	public String buildMarkup() throws JspException {
		StringBuffer buff = new StringBuffer();
        StringBuffer result = new StringBuffer();
        
        // This lets buildMarkup be called without doStartTag. When the mediator has no item,
        // m_TargetItem stays null after init, so the statuses are fetched again on each call.
        if( m_TargetItem == null )
            init();

        // Always use default tag body
		MsFormat default_format =
			new SearchStatusesTagFormat(
				getDefaultBody("searchStatuses.body"),
				this);
		// The formatted object is unused. The "iteration" placeholder pulls doDefaultBody() from
		// this tag.
		default_format.format("", buff);
        
        // Outside a JSP no doStartTag or doEndTag wrote an envelope, so the envelope is added here
        // whatever the envelope attribute says.
        if( m_notInJSP )
        {
            result.append( doEnvelopeStart( ) );
            result.append( buff.toString() );
            result.append( doEnvelopeEnd( ) );
        }
        else
        {
            result = buff;
        }
		return result.toString();
	}

	// ---------------- Private methods ---------------------------

	/**
	 * <p>Exposes the current status under the <i>id</i> attribute in the
	 * tag's pageContext.</p>
	 * 
	 * @throws JspException
	 */
	private void doBody() throws JspException {
		// With no id attribute nothing is exposed, but the body is still evaluated once per
		// status.
		if (m_Id != null)
			pageContext.setAttribute(m_Id, m_Statuses[m_Index], PageContext.PAGE_SCOPE);
	}

    private void init()
    throws JspException
    {
        // The mediator must implement IItemTagMediator, and ISiteTagMediator when it has no item.
        // This cast sits outside the try, so a failed cast is not wrapped.
        m_TargetItem = ((IItemTagMediator) m_ITagMediator).getItem();
        
		try
		{
			ISite site;
			if( m_TargetItem != null )
				site = m_TargetItem.getSite();			
			else
				site = ((ISiteTagMediator) m_ITagMediator).getISite();
				
			// Any failure here, including a null site or null statuses, is rethrown as a
			// JspTagException under the chained message key.
			m_Statuses = site.getStatuses();
		}
		catch( Exception ex )
		{
            throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
		}
    }
	/**
	 * <p>Iterates over Status</p>
	 * @return the default BodyContent using the MsStatusFormat.
	 */
	String doDefaultBody() throws JspException {
		MsFormat default_body_iteration_format =
			new MsStatusFormat(
				getDefaultBody(TAG_NAME + ".body.iteration"));

		StringBuffer buff = new StringBuffer();

		int statuses_count = m_Statuses.length;
		// Every status is formatted with the iteration template and appended in the order the site
		// returns them.
		for (int i = 0; i < statuses_count; i++) {
			// Do the formatting
			default_body_iteration_format.format(m_Statuses[i], buff);
		}

		return buff.toString();
	}

	/**
	 * <c>[ Package access rights to support re-use within other tag
	 * classes ]</c>
	 * <p>If envelope containing tags exist, then this
	 * method will format the envelope start tags based upon any
	 * attributes on this tag and return the formatted BodyContent.</p> 
	 * @return String (version of BodyContent for the envelope)
	 * @throws JspException
	 */
	String doEnvelopeStart() throws JspException {
	    String pattern;
	      // Only the start envelope has a ".Multi" variant. doEnvelopeEnd uses the same end
	      // envelope either way.
	      if( isMultiple() )
	          pattern = getStartEnvelope( TAG_NAME + ".Multi" );
	      else
	          pattern = getStartEnvelope( TAG_NAME );
	  
		MsFormat envelope_format = new MsFormat(pattern) {

			public IGetObjectProperty[] getPlaceHolderDefinition() {
				IGetObjectProperty form_key = new IGetObjectProperty() {
					public String getName() {
						return "formKey";
					}

					public Object get(Object obj)
						throws ResourceException, AuthorizationException {
						// The placeholder returns the formatted object, which is FORM_KEY
						// ("status").
						return obj;
					}
				};

				return new IGetObjectProperty[] { form_key };
			}
		};

		StringBuffer buf = new StringBuffer();

		envelope_format.format(FORM_KEY, buf);

		return buf.toString();
	}

	/**
	 * <c>[ Package access rights to support re-use within other tag
	 * classes ]</c>
	 * @return the end envelope defined for {@code searchStatuses}
	 */
	String doEnvelopeEnd() {
		String pattern = getEndEnvelope(TAG_NAME);

		return pattern;
	}

	/** @return {@code true} if the tag's body attribute is <i>default</i> */
	private boolean isBody() {
		return "default".equals(m_Body);
	}

	/** @return {@code true} if the tag's envelope attribute is <i>default</i> */
	private boolean isEnvelope() {
		return "default".equals(m_Envelope);
	}
	/**
	 * @return {@code true} if the multiple attribute is {@code true/yes}
	 */
	private boolean isMultiple() {
		return "yes".equals(m_Multiple) || "true".equals(m_Multiple);
	}
}
