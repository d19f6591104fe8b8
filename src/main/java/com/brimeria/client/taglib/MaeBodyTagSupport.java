package com.brimeria.client.taglib;

import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
  * This is an abstract class used to give other MAE taglib classes a 
  * sort of "hook" into the Mediasurface and SecurityContextHandle objects for
  * that JSP page.
  */
public abstract class MaeBodyTagSupport extends BodyTagSupport
{

    /**
    * This is a private Mediasurface variable
    */
    private Mediasurface m_ms = null;
    
    /**
    * This is a private SecurityContextHandle variable
    */
    private SecurityContextHandle m_ctx = null;
    
    /**
      * Constructor, just a no-argument default constructor
      */
    public MaeBodyTagSupport()
    {
    }
    
    /**
      * Protected method to get the private Mediasurface variable
      */
    protected Mediasurface getMediasurface()
    {
        // Null until setPageContext has run.
        return m_ms;
    }
    
    /**
      * Protected method to get the private SecurityContextHandle variable
      */
    protected SecurityContextHandle getSecurityContextHandle()
    {
        return m_ctx;
    }
    
    /**
      * Since we are using the MaeUtils class to get the Mediasurface and 
      * SecurityContextHandle objects, the client programmer only needsto call
      * super.setPageContext.
      */
    public void setPageContext( PageContext pageContext )
    {
        super.setPageContext( pageContext );
        // Both handles are looked up each time the container assigns a page context. Subclasses
        // that override setPageContext must call this version.
        m_ms = MaeUtils.getMediasurface( pageContext );
        m_ctx = MaeUtils.getSecurityContextHandle( pageContext );
    }
    
    /**
      * Clears down the tag state and continues evaluating the page.
      */
    public int doEndTag() throws JspException
    {
        // State is reset before returning, so the next use of the instance starts clean.
        clearDown();
        return javax.servlet.jsp.tagext.BodyTagSupport.EVAL_PAGE;
    }
    
    /**
      * Hook for subclasses to reset their internal state.
      */
    public void clearDown()
    {
    }
    
    /**
     * release also clears state, which covers instances discarded without reaching doEndTag.
     */
    public void release()
    {
        super.release();
        clearDown();
    }
}
