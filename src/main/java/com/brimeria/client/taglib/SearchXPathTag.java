package com.brimeria.client.taglib;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * <p>Tag for XPath criteria on an advanced search form. For each of the
 * configured number of criteria it exposes a numbered XPath key and
 * expression key ({@code xpath0}/{@code expr0}, {@code xpath1}/{@code expr1},
 * ...), and writes a hidden field carrying the number of criteria.</p>
 * 
 */
public class SearchXPathTag
	extends TagColleagueImpl {

	/**
	 * This name, not the class name, prefixes the template keys and appears in the missing-parent
	 * message.
	 */
	private static final String TAG_NAME = "searchXML";

	/*
	 * The key to use when submitting to filter on XPath and the expression value
	 */
	private static final String XPATH_KEY = "xpath";
	private static final String EXPR_KEY = "expr";
	private static final String XML_COUNT_KEY = "xmlcount";

	/*
	 * suffix of the template key for the hidden count field
	 */
	private static final String CONFIG_HIDDEN = ".hidden";

	// ----- Class attributes -------------------------------------------

	private String m_Body;

	/**
	 * Defaults to one criterion, and clearDown restores that default.
	 */
	private int m_NoOfCriteria = 1;

    private boolean m_notInJSP = true;

    private int m_Index = 0;

	// ----- Setters/getters --------------------------------------------
	String getTagName() {
		return(TAG_NAME);
	}

	// ----- Overrides from ITagMediated --------------------------------

	/**
	 * Registers this tag with its parent AdvancedSearchForm tag, which
	 * becomes its mediator.
	 *  
	 */
	void register() throws JspTagException {
		// 1. Determine whether this Tag has a parent AdvancedSearchForm Tag.
		AdvancedSearchFormTag parent_tag =
			(AdvancedSearchFormTag) findAncestorWithClass(this, AdvancedSearchFormTag.class);
		if (parent_tag == null) {
			Object[] args = { TAG_NAME, "advancedSearchForm" };
			throw MaeUtils.createJspTagException(pageContext, "parentTagNotFound", args);
		}
		parent_tag.registerTag(this);
		setMediator(parent_tag);
	}

	/**
	 * Writes the hidden count field, then either the default body or the
	 * tag's body for the first criterion.
	 */
	public int doStartTag() throws JspException {
		register();
		m_notInJSP = false;
        // The hidden count field is written before either branch, so it appears once however many
        // criteria there are.
        write( doHidden() );
        
        if (isBody()) {
			// Use the default body. It has all the other tags within it, so
			// the default body is run through the remaining tag bodies and 
			// tag handlers.
			write(buildMarkup());
			return SKIP_BODY;
		}
		else {
			// Or expose the keys of the first criterion to the body
			doBody();
			// doAfterBody repeats the body until m_Index reaches m_NoOfCriteria.
			return EVAL_BODY_AGAIN;
		}
	}

	public int doEndTag() throws JspException {
		clearDown();
		return EVAL_PAGE;
	}

	public int doAfterBody() throws JspException {
		writeOutBodyContent();
		// With 3 criteria the body sees xpath0/expr0, then xpath1/expr1, then xpath2/expr2.
		m_Index++;
		if (m_Index < m_NoOfCriteria) {
			doBody();
			return EVAL_BODY_AGAIN;
		}
		return SKIP_BODY;
	}

    public boolean processSubmission( HttpServletRequest req )
    {
		return true;
    }

    public String buildMarkup() throws JspException
    {
       StringBuffer buff = new StringBuffer();
       StringBuffer result = new StringBuffer();
                        
       // Always use default tag body
       MsFormat default_format = new SearchXPathTagFormat( getDefaultBody(TAG_NAME + ".body"), this);
       
		// Each format call reads its keys through the tag, so m_Index must change between calls.
		// With 0 criteria nothing is rendered, and the index is left at m_NoOfCriteria.
		m_Index = 0;
		while (m_Index < m_NoOfCriteria) {
			default_format.format("", buff);
			m_Index++;
		}
       
       // Outside a JSP doStartTag did not write the hidden count field, so it goes in front of the
       // criteria here.
       if( m_notInJSP )
       {
           result.append( doHidden() );
           result.append( buff.toString() );
       }
       else
       {
           result = buff;
       }
	return result.toString();
    }

	// ----- Private methods --------------------------------------------

	private void doBody() throws JspException {
		pageContext.setAttribute("xpathkey", getXPathKey(), PageContext.PAGE_SCOPE);
		pageContext.setAttribute("exprkey", getExprKey(), PageContext.PAGE_SCOPE);
	}
	
	public String getXPathKey() {
		// Index 2 gives "xpath2".
		return XPATH_KEY + m_Index;
	}
	
	public String getExprKey() {
		return EXPR_KEY + m_Index;
		
	}
	
	public String getXMLCountKey() {
		return XML_COUNT_KEY;
		
	}
	
	public String getXMLCountStr() {
		return Integer.toString(m_NoOfCriteria);
	}

	String doHidden() throws JspException {
		// The hidden field template comes from getString("searchXML.hidden"), not from
		// getDefaultBody.
		String pattern = getString("searchXML" + CONFIG_HIDDEN);
		StringBuffer buff = new StringBuffer();
		MsFormat default_format = new SearchXPathTagFormat(pattern, this);
		default_format.format("", buff);
		return buff.toString();
	}

	// ----- Setters/getters --------------------------------------------

	/**
	 * Provide {@code isBody()} with the tag's body attribute string.
	 */
	public void setBody(String theBody) {
		m_Body = theBody;
	}

	// ---------------- Private methods ----------------------------

	/**
	 * @return {@code true} if the tag's body attribute is <i>default</i>
	 */
	private boolean isBody() {
		return "default".equals(m_Body);
	}

	// ---------------- Overridden methods -----------------------------

	/**
	 * @see com.brimeria.client.taglib.TagImpl#clearDown()
	 */
	public void clearDown() {
		super.clearDown();
		m_Body = null;
		m_notInJSP = true;
		// Resets to one criterion, so a reused handler does not keep a previous count.
		m_NoOfCriteria = 1;
		m_Index = 0;
	}

	public void setCriteria(int num) {
		m_NoOfCriteria  = num;
	}
	public int getCriteria() {
		return m_NoOfCriteria;
	}
}
