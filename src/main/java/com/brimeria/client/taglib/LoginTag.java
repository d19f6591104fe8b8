package com.brimeria.client.taglib;

import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthenticationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * This class provides the implementation for a login tag.
 */
public class LoginTag extends MaeTagSupport
{
    /**
     * The user name of the user who is logging in.
     */
    private String m_username;
    
    /**
     * The password used to login.
     */
    private String m_password;
    
    /**
     * Processes the start tag for the tag; returns SKIP_BODY, indicating
     * that we will handle any body of the tag.  All work is performed in
     * doEndTag().
     */
    public int doStartTag() throws JspTagException
    {              
        return SKIP_BODY;
    }
    
    /**
     * Sets the user name of the user who is logging in.
     *
     * @param username The user name of the user who is logging in.
     */
    public void setUsername(String username)
    {
        m_username = username;
    }
    
    /**
     * Sets the password used to login.
     *
     * @param password The password used to login.
     */
    public void setPassword(String password)
    {
        m_password = password;
    }
    
    /**
     * Clears down all internal state.
     */
    public void clearDown()
    {
        // Called from the finally block in doEndTag, so the credentials are not kept on the
        // instance after a login attempt, even one that fails.
        m_username = null;
        m_password = null;
    }
    
    /**
     * Processes the end tag, logging in using the username and
     * password provided.  On success the new security context and
     * a session timeout handler are stored in the session.
     * Tag always returns EVAL_PAGE.
     *
     * @return EVAL_PAGE.
     * @exception A JspTagException if an error occurred while
     * trying to log in.
     */
    public int doEndTag() throws JspTagException 
    {
        try
        {
            // Both attributes must be set. An empty username or password is rejected with its own
            // message key.
            if ( m_username == null || m_username.length() == 0 )
            {
                throw MaeUtils.createJspTagException(this.pageContext,
                    "usernameEmpty");
            }
            if ( m_password == null || m_password.length() == 0 )
            {
                throw MaeUtils.createJspTagException(this.pageContext,
                    "passwordEmpty");
            }
            
            Mediasurface ms = MaeUtils.getMediasurface(pageContext);
            if ( ms == null )
            {
                throw MaeUtils.createJspTagException(this.pageContext,
                    "mediasurfaceNotFound");
            }
        
            SecurityContextHandle newContext;
            try 
            {
                // Both kinds of login failure are rethrown as JspTagExceptions with the same
                // message key.
                newContext = ms.secureLogin( m_username, m_password );
            }
            catch ( AuthenticationException exc )
            {
                throw MaeUtils.asJspTagException(pageContext, 
                    exc, "chainedException_excMsg");
            }
            catch ( ResourceException exc )
            {
                throw MaeUtils.asJspTagException(pageContext, 
                    exc, "chainedException_excMsg");
            }
        
            // The new context replaces any earlier "ctx" in the session.
            pageContext.setAttribute("ctx", 
                newContext, PageContext.SESSION_SCOPE);

            String attrName = "_msTaglibTimeoutHandler";
            
            // Any earlier timeout handler is replaced, which unbinds it, so the handler in the
            // session is always built with the context from the latest login.
            pageContext.setAttribute(
                attrName, 
                new SessionTimeoutHandler(newContext), 
                PageContext.SESSION_SCOPE);
        }
        finally
        {
            clearDown();
        }        
        return EVAL_PAGE;
    }
}
