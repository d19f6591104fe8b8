/*
 * Buffers its body, then writes that text to the page with HTML escaping applied, in place of the
 * raw body.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class EscapeHtmlTag extends BodyTagSupport
{
    public EscapeHtmlTag()
    {
        super();
    }
    
    public int doStartTag() throws JspException
    {
        // Buffering keeps the body out of the page until doEndTag can escape it.
        return BodyTag.EVAL_BODY_BUFFERED;
    }
    
    public int doAfterBody() throws JspException
    {
        
        return Tag.SKIP_BODY;
    }
    
    public int doEndTag() throws JspException
    {
        try
        {
            // bodyContent stays null when the body was never evaluated, and in that case nothing
            // is written.
            String text = (bodyContent == null) ? "" : StringUtils.escapeHtml(bodyContent.getString());
            pageContext.getOut().write(text);
            return EVAL_PAGE;
        }
        catch (IOException e)
        {
            throw MaeUtils.createJspTagException(pageContext,
                                        "ioException_excMsg",
                                        e.getMessage());
        }
    }
}
