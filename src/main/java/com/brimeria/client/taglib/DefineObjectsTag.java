/*
 * Copies the Mediasurface, security context handle, request item and request type found by
 * MaeUtils into page-scope attributes, where EL expressions and the variables declared by
 * DefineObjectsTEI can reach them.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.IType;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This is a helper tag which copies the mae objects (items, handles etc)
 * into the pageContext, so EL expressions can access them.
 * 
 * 
 */
public class DefineObjectsTag extends TagSupport
{
    public int doStartTag() throws JspTagException
    {
        final Mediasurface ms = MaeUtils.getMediasurface(pageContext);
        final SecurityContextHandle ctx = MaeUtils
                .getSecurityContextHandle(pageContext);
        final IItem item = MaeUtils.getRequestItem(pageContext);
        final IType type = MaeUtils.getRequestType(pageContext);

        // Each object is stored only when it was found, so a missing one leaves any existing
        // attribute of that name untouched.
        if (ms != null)
        {
            pageContext.setAttribute("ms",
                    ms);
        }
        if (ctx != null)
        {
            pageContext.setAttribute(
                    "ctx", ctx);
        }
        if (item != null)
        {
            pageContext.setAttribute("requestItem",
                    item);
        }
        if (type != null)
        {
            pageContext.setAttribute("requestType",
                    type);
        }
        // The tag has no body to evaluate; its only effect is the attributes set above.
        return Tag.SKIP_BODY;
    }
}
