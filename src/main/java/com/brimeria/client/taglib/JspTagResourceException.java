package com.brimeria.client.taglib;

import com.brimeria.general.ResourceException;

/**
 * This class wraps {@link com.brimeria.general.ResourceException ResourceException}
 * error messages and pageContext related information to be thrown as a
 * {@link javax.servlet.jsp.JspTagException JspTagException}.
 * More documentation on the base class is available at
 * {@link com.brimeria.client.taglib.JspTagChainedException JspTagChainedException}.
 *
 */
public class JspTagResourceException extends JspTagChainedException 
{
    /**
     * Creates an instance of the class.
     *
     * @param resourceExc  The <code>ResourceException</code> to chain.
     * @param message The error message stating what went wrong.
     */
    public JspTagResourceException(ResourceException resourceExc, String message)
    {
        // A non-null message overrides the resource exception's message.
        super(resourceExc, message);
    }

    /**
     * Creates an instance of the class.
     *
     * @param resourceExc  The <code>ResourceException</code> to chain.
     */
    public JspTagResourceException(ResourceException resourceExc)
    {
        // With no message given, the resource exception's own message is reported. A null
        // exception throws in the base constructor.
        super(resourceExc);
    }
}
