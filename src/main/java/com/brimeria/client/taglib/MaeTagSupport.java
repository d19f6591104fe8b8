/*
 * Base class for the tag library's tags. When the container calls setPageContext, it caches the
 * Mediasurface, the security context handle and the request item, found through MaeUtils; any of
 * them is null when the attribute is absent or of another type. Both doEndTag and release call
 * clearDown, so a subclass resets its per-use fields by overriding that one hook.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class MaeTagSupport extends TagSupport {
    private Mediasurface m_ms = null;
    private SecurityContextHandle m_ctx = null;
    private IItem m_item = null;

    protected Mediasurface                getMediasurface        () { return m_ms;   }
    protected SecurityContextHandle getSecurityContextHandle () { return m_ctx;  }

    public void setPageContext(PageContext pageContext) {
        super.setPageContext(pageContext);
        m_ms = MaeUtils.getMediasurface(pageContext);
        m_ctx = MaeUtils.getSecurityContextHandle(pageContext);
        m_item = MaeUtils.getRequestItem(pageContext);
    }


    public IItem getRequestItem(){
        return m_item;
    }

    public int doEndTag() throws JspException {
        clearDown();
        return EVAL_PAGE;
    }

    /**
     * Empty by default. Subclasses such as MarkupEditTag override it to null out attribute fields,
     * so a reused instance starts clean.
     */
    public void clearDown() {}

    public void release() {
        super.release();
        clearDown();
    }
}
