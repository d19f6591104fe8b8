package com.brimeria.client.taglib;

import com.brimeria.client.IItem;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * Tag that allows a binary preview on binary items being added or edited.
 */
public class ItemBinaryPreviewTag extends TagColleagueImpl{
	/**
	 * TAG_NAME is value to specifiy binary preview tag, 
	 * specifies root name for template display
	 * specifies Objects accessible using scripting variables ( getPart(obj) )
	 */	
	public static final String TAG_NAME = "itemBinaryPreview";
	/**
	 * Value for attribute to 'body' to indicate that default output template is to be used 
	 */
	static final String BODY_DEFAULT = "default";
	/**
	 * Value for attribute to 'envelope' to indicate that default output template is to be used 
	 */
	static final String ENVELOPE_DEFAULT = "default";
	/**
	 *Field indicating whether the default body content is to be written for the tag  
	 */
	private boolean m_useDefaultBody;
	/**
	 *Field indicating whether the tag should output default "envelope" content around the body content
	 */
	private boolean m_useDefaultEnvelope;
	/**
	 * indicates whether tag is inside jsp page, or not.
	 */
	private boolean m_notInJsp = false;


	/**
	 * Template method to build the markup for this tag, as if the envelope
	 * tag were *not* in use.
	 * @return String built dynamically for this instance
	 */
	public String buildMarkup() throws JspException {
		// register for periodic clear down
		register();
		// buildMarkup runs outside a JSP, so getDefaultMarkup must wrap the body in the envelope
		// even when no envelope attribute was set. doStartTag sets this flag back to false.
		m_notInJsp = true;
		if (isBinaryEdit()) {
			return getDefaultMarkup();
		} else {
			return "";
		}
	}
	/**
	 * Utility method to check that this tag is operating in the right context
	 */
	private boolean isBinaryEdit() throws JspException {
		IItem item;
		// first, are we in the right context?
		if (m_ITagMediator instanceof IItemTagMediator) {
			// Any mediator other than IItemTagMediator is an error rather than a false result, so
			// this tag only works inside an item tag.
			item = ((IItemTagMediator)m_ITagMediator).getItem();
		} else {
			throw MaeUtils.createJspTagException(pageContext, "incorrectTagMediator_expected", "IItemTagMediator");
		}
		// Any verb other than add or edit throws instead of just producing no output.
		int verb = m_ITagMediator.getVerbId();
		// only for add (0) or edit (1)
		if ((verb == ITagMediator.ADD) || (verb == ITagMediator.EDIT)) {
			// only if it's binary
			try {
				// A non-binary item returns false, so callers write nothing and skip the body.
				// Failures reading the type are rewrapped as tag exceptions.
				return item.getType().isBinary();
			} catch (Exception e) {
				throw MaeUtils.asJspTagException(pageContext, e, "errorAccessingType_excMsg");
			}
		} else {
			throw MaeUtils.createJspTagException(pageContext, "nonAddEditMediatorVerb");
		}
	}
	/**
	 * Sets the scripting variables before the body content is evaluated.
	 */
	@Override
	public void doInitBody() {
		// The script parts must be in page scope before the body is evaluated so the body can
		// refer to them. doAfterBody removes them again.
		setScriptingVariables();
	}
	/**
	 * Output the body content that would be expected with 'normal' JSP handling of the
	 * <code>&lt;mse:itemBinaryPreview&gt;</code> tag, and perform the clean-down of the
	 * scripting variables.
	 * @throws JspException if {@link #writeOutBodyContent()} does
	 * @return <code>SKIP_BODY</code> to indicate that there is no need to iterate.
	 * */
	public int doAfterBody() throws JspException   {
		try {
			// The buffered body is written first, then the variables are removed, then
			// envelope.end closes the envelope around the body.
			writeOutBodyContent();
			unsetScriptingVariables();
			// if we're using the default envelope, and the body has been processed, then write out the end tag
			if (useDefaultEnvelope()) {
				pageContext.getOut().write(getPatternForPart(TAG_NAME,"envelope.end"));
			}
			return SKIP_BODY;
		} catch (IOException e) {
			throw MaeUtils.asJspTagException(pageContext, e, "ioException_excMsg");
		}
	}
	/**
	 * @return <code>EVAL_PAGE</code> explicitly
	 * @throws JspException if writing the envelope end content fails
	 */
	@Override
	public int doEndTag() throws JspException {
		// The envelope end is written here only when doStartTag opened the envelope itself. When
		// the default body is used, getDefaultMarkup has already closed it.
		try {
			// sort out envelope end, if that was how we started!
			if (useDefaultEnvelope() && (!useDefaultBody())) {	// yup, we are!, and body-processing didn't happen
				// write the end of the default envelope (if this is in the right context!)
				if (isBinaryEdit()) {
					// The context is checked again because doStartTag wrote envelope.start only
					// for a binary item in add or edit.
					pageContext.getOut().write(getPatternForPart(TAG_NAME,"envelope.end"));
				}
			}
		} catch (IOException e) {
			throw MaeUtils.asJspTagException(pageContext, e, "ioException_excMsg");
		} finally {
			// Runs even when writing fails, so a reused handler does not keep the previous use's
			// body, envelope or JSP flags.
			clearDown();
		}
		return EVAL_PAGE;
	}
	/**
	 * Exposes the script parts of the template as page-scope scripting variables
	 */
	void setScriptingVariables() {
		
		pageContext.setAttribute("updateJavascript", getPart(TAG_NAME, "updateJavascript"), PageContext.PAGE_SCOPE);
		pageContext.setAttribute("inWindowJS", getPart(TAG_NAME, "inWindowJS"), PageContext.PAGE_SCOPE);
		pageContext.setAttribute("onErrorJS", getPart(TAG_NAME, "onErrorJS"), PageContext.PAGE_SCOPE);
		pageContext.setAttribute("initJS", getPart(TAG_NAME, "initJS"), PageContext.PAGE_SCOPE);
	}
	/**
	 * Removes the scripting variables after the body content has been written
	 */
	void unsetScriptingVariables() {
		pageContext.removeAttribute("updateJavascript", PageContext.PAGE_SCOPE);
		pageContext.removeAttribute("inWindowJS", PageContext.PAGE_SCOPE);
		pageContext.removeAttribute("onErrorJS", PageContext.PAGE_SCOPE);
		pageContext.removeAttribute("initJS", PageContext.PAGE_SCOPE);
	}

	/**
	 * Clean down switch-overs after a use.
	 */
	@Override
	public void clearDown() {
		// first call super
		super.clearDown();
		// now clean down other attributes
		m_useDefaultBody = false;
		m_useDefaultEnvelope = false;
		m_notInJsp = false;
	}
	/**
	 * Called normally by JspWriter for a start tag
	 * Returns EVAL_BODY_BUFFERED in an add/edit context for a binary item, SKIP_BODY otherwise
	 * @exception JspException for custom tag errors
	 */

	public int doStartTag() throws JspException   {
		// register this tag
		register();
		// called from a JSP
		m_notInJsp = false;
		// only do this if this is the correct context
		if (isBinaryEdit()) {
			// do we mean it?
			if (useDefaultBody()) {
				// The default markup already includes both envelope parts when the envelope is in
				// use, so envelope.start is not written separately here.
				write(getDefaultMarkup());
			} else if (useDefaultEnvelope()) {	// write out the start of the default envelope
				try {
					pageContext.getOut().write(getPatternForPart(TAG_NAME,"envelope.start"));
				}
				catch (IOException e) {
					throw MaeUtils.asJspTagException(pageContext, e, "ioException_excMsg");
				}
			}
			// evaluate the body
			return BodyTag.EVAL_BODY_BUFFERED;
		}
		// Reached only for a non-binary item. A wrong mediator or verb throws before this point.
		return SKIP_BODY;
	}


	/**
	 * Returns the default markup for this tag.
	 * @return String containing markup for this tag
	 * @throws JspException If the default configuration can't be read
	 */
	private String getDefaultMarkup() throws JspException {
		try {
			// With envelope="default", or when called through buildMarkup, the result is
			// envelope.start + default body + envelope.end. From a JSP without the envelope it is
			// the default body alone.
			StringBuffer output = new StringBuffer();
			// Needs to write out envelope if not in JSP
			if (useDefaultEnvelope() || m_notInJsp) {
				output.append(getPatternForPart(TAG_NAME, "envelope.start"));
			}
			output.append(getDefaultBodyForTag(TAG_NAME));
			// Needs to write out envelope if not in JSP
			if (useDefaultEnvelope() || m_notInJsp) {
				output.append(getPatternForPart(TAG_NAME, "envelope.end"));
			}
			return output.toString();
		} catch (IOException e) {
			// A template that cannot be read is reported as missing default configuration.
			throw MaeUtils.asJspTagException(pageContext, e, "noDefaultConfig");
		}
	}
	/**
	 * Processes a form submission for this tag. Nothing needs doing for a preview.
	 * @param request <code>HttpServletRequest</code> object, so that processing can be relative
	 * @return true, meaning the method processed successfully
	 * @throws JspException for any problems
	 */
	public boolean processSubmission(HttpServletRequest request) throws JspException {
		// A preview stores nothing, so submission always succeeds.
		return true;	// i.e. no problem
	}
	/**
	 * Sets the value of the 'body' attribute
	 * @param body value of body attribute
	 */
	public void setBody(String body) {
		// Only "default", in any case, turns the default body on. Any other value, including null,
		// turns it off.
		m_useDefaultBody = BODY_DEFAULT.equalsIgnoreCase(body);
	}
	/**
	 * @return whether the default body is to be used
	 */
	public boolean useDefaultBody() {
		return m_useDefaultBody;
	}
	/**
	 * Sets the value of the 'envelope' attribute
	 * @param envelope value of envelope attribute
	 */
	public void setEnvelope(String envelope) {
		// Only "default", in any case, turns the default envelope on. Null or any other value
		// turns it off.
		m_useDefaultEnvelope = ENVELOPE_DEFAULT.equalsIgnoreCase(envelope);
	}
	/**
	 * @return whether the default envelope is to be used
	 */
	public boolean useDefaultEnvelope() {
		return m_useDefaultEnvelope;
	}
}
