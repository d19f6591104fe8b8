/*
 * Writes the expression text of the nearest enclosing TxtConditionalTag into the page, and fails
 * with a tag exception when there is no such ancestor.
 */
package com.brimeria.client.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag which emits a particular condition expression value (true, false or
 * negated).
 * 
 * 
 */
public class ConditionalExpTag extends TagSupport
{
    public int doStartTag () throws JspTagException
    {
        try
        {
            Tag txtConditional = findAncestorWithClass (
                    this,
                    TxtConditionalTag.class);

            // Without an enclosing txtConditional there is no expression to print, so the page
            // stops with a "parentTagNotFound" error naming both tags.
            if (txtConditional == null)
            {
                throw MaeUtils.createJspTagException (pageContext, "parentTagNotFound",
                        new String [] { "conditionalExp", "txtConditional" });
            }

            pageContext.getOut ().write (
                    ((TxtConditionalTag) txtConditional).getExp ());

            return Tag.SKIP_BODY;
        }
        catch (IOException e)
        {
            // Write failures become a plain JspTagException that keeps only the message.
            throw new JspTagException ("IO Error: " + e.getMessage ());
        }
    }
}
