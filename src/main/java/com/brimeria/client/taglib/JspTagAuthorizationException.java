package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;

/**
 * This class wraps {@link com.brimeria.general.AuthorizationException AuthorizationException}
 * error messages and pageContext related information to be thrown as a
 * {@link javax.servlet.jsp.JspTagException JspTagException}.
 * More documentation on the base class is available at
 * {@link com.brimeria.client.taglib.JspTagChainedException JspTagChainedException}.
 *
 */
public class JspTagAuthorizationException extends JspTagChainedException
{
    /**
     * Creates an instance of the class.
     *
     * @param authExc  The <code>AuthorizationException</code>
     * to chain.
     * @param message The error message stating what went wrong.
     */
    public JspTagAuthorizationException(AuthorizationException authExc,
                                        String message) 
    {
        // A non-null message overrides the wrapped exception's message.
        super(authExc, message);
    }
    /**
     * Creates an instance of the class.
     *
     * @param authExc  The <code>AuthorizationException</code>
     * to chain.
     */
    public JspTagAuthorizationException(AuthorizationException authExc)
    {
        // With no message given, the wrapped exception's own message is reported. A null exception
        // throws in the base constructor.
        super(authExc);
    }
}
