package com.brimeria.client.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A JSP tag to set the content type
 * 
 * 
 */
public class ContentTypeTag extends TagSupport
{
    /**
     * The variable which the tag declares as a request attribute. The value
     * is the String set in {@link #setValue}.
     */
    public static final String CONTENT_TYPE_SCRIPT_VARIABLE = "msContentType";

    /**
     * Starts as text/html and is reset to it after each use.
     */
    private String m_ContentType;

    public static final String TextHtml = "text/html";
    
    public ContentTypeTag()
    {
        super();
        m_ContentType = TextHtml;
    }

    /**
     * Set the content type string.
     * 
     * @param contentType
     *            The content type.
     */
    public void setValue ( String contentType ) throws JspTagException
    {
        m_ContentType = contentType;
    }

    public int doStartTag ()
    throws JspException
    {
        // Stores a fresh String copy. A null set through setValue makes this constructor throw.
        String contentType = new String(m_ContentType);
        // Request scope makes the value visible to later tags and includes in the same request,
        // not just this page.
        pageContext.setAttribute( CONTENT_TYPE_SCRIPT_VARIABLE,
                                  contentType,
                                  PageContext.REQUEST_SCOPE
                                );

        return SKIP_BODY;
    }

    public int doEndTag ()
    throws JspException
    {
        // Resetting here lets a reused handler start again from text/html.
        clearDown();
        return EVAL_PAGE;
    }

    public void clearDown()
    {
        m_ContentType = TextHtml;
    }
    
}
