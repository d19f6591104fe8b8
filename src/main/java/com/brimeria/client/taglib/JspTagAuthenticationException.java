package com.brimeria.client.taglib;

import com.brimeria.general.AuthenticationException;

/**
 * This class wraps {@link com.brimeria.general.AuthenticationException AuthenticationException}
 * error messages and pageContext related information to be thrown as a
 * {@link javax.servlet.jsp.JspTagException JspTagException}.
 * More documentation on the base class is available at
 * {@link com.brimeria.client.taglib.JspTagChainedException JspTagChainedException}.
 *
 */
public class JspTagAuthenticationException extends JspTagChainedException
{
    /**
     * Creates an instance of the class.
     *
     * @param authenticationExc  The <code>AuthenticationException</code>
     * to chain.
     * @param message The error message stating what went wrong.
     */
    public JspTagAuthenticationException(
        AuthenticationException authenticationExc, String message)
    {
        // A non-null message replaces the wrapped exception's message in getMessage and
        // getLocalizedMessage.
        super(authenticationExc, message);
    }
    /**
     * Creates an instance of the class.
     *
     * @param authenticationExc  The <code>AuthenticationException</code>
     * to chain.
     */
    public JspTagAuthenticationException(
        AuthenticationException authenticationExc)
    {
        // With no message given, the wrapped exception's own message is reported. A null exception
        // throws in the base constructor.
        super(authenticationExc);
    }
}
