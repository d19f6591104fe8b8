/*
 * Creates the application-wide Mediasurface object once. The start phase does nothing. doEndTag
 * validates the url attribute, then builds and initialises a Mediasurface and stores it as
 * application attribute "ms", unless MaeUtils.getMediasurface already finds one.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.ConnectionException;
import com.brimeria.client.InitException;
import com.brimeria.client.Mediasurface;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

public class InitTag extends MaeTagSupport {

  private String m_url;


  public int doStartTag() throws JspTagException {
    return SKIP_BODY;
  }

  public void setUrl(String url) {
    m_url = url;
  }
  
  public void clearDown() {
    super.clearDown();
    m_url = null;
  }

  public int doEndTag() throws JspTagException {
 
    // Validate url 
    if (m_url == null || m_url.length() == 0) {
      // An absent or empty url fails before any lookup, using the message key "initUrlNull".
      throw MaeUtils.createJspTagException(pageContext, "initUrlNull");
    }
    
    //if there is already a Mediasurface object, do nothing
    if (isPresent()) {
      clearDown();
      return EVAL_PAGE;
    }
    
    try {
      // This prevents multiple threads from initing separate Mediasurface
      // objects.
      synchronized(MaeUtils.m_mediasurfaceApplicationLock) {
        // check availability of Mediasurface object again
        if (isPresent() == false) {
          // This second check inside the lock stops a thread that was waiting for the lock from
          // replacing the object another thread has just stored.
          Mediasurface newMs = new Mediasurface();
          newMs.init(m_url);
          // The object is stored only after init succeeds, so a failed init leaves nothing stored
          // and a later request tries again.
          pageContext.setAttribute("ms", newMs, PageContext.APPLICATION_SCOPE);
        }
      }
      
    } catch(ConnectionException exc) {
      // Connection and init failures are both rethrown as JspTagException with the same message
      // key.
      throw MaeUtils.asJspTagException(pageContext, exc, "chainedException_excMsg");
    } catch(InitException exc) {
      throw MaeUtils.asJspTagException(pageContext, exc, "chainedException_excMsg");
    } finally {
      release();
    }
    
    return EVAL_PAGE;
  }
  
  private boolean isPresent() {
    return MaeUtils.getMediasurface(pageContext) != null;
  }
}
