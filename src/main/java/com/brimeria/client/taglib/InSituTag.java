/*
 * Publishes an on/off flag as a Boolean request attribute named "inSituMode", which InlinesTag
 * reads to decide whether to wrap its output in an editing span. The mode defaults to true and is
 * reset to true after each use of the tag.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class InSituTag extends TagSupport
{
	
	private boolean m_Mode;
	public static final String IN_SITU_MODE_SCRIPT_VARIABLE = "inSituMode";

	public InSituTag()
	{
		super();
		m_Mode = true;
	}

	public void setMode( String mode ) throws JspTagException
	{
		// Parsing goes through MaeUtils.jspBooleanValueOf with "Mode" as the attribute label, so a
		// bad value surfaces as a JspTagException.
		m_Mode = MaeUtils.jspBooleanValueOf(mode, pageContext, "Mode" );
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspException
	{
	    Boolean bMode;
		if (!m_Mode) {
		    bMode = new Boolean(false);
		}else {
		    bMode = new Boolean(true);
		}
		// Request scope lets later tags in the same request, even in included pages, see the flag
		// until another InSituTag overwrites it.
		pageContext.setAttribute( IN_SITU_MODE_SCRIPT_VARIABLE, bMode, PageContext.REQUEST_SCOPE );
		return SKIP_BODY;
	}


	public int doEndTag() throws JspException {
		clearDown();
		return EVAL_PAGE;
	}
	
	/**
	 * The reset matters because a tag handler instance can be reused, and a later use without a
	 * mode attribute must read as true.
	 */
	public void clearDown() {
		m_Mode = true;
	}

}
