package com.brimeria.client.taglib;

import com.brimeria.general.LockException;

/**
 * This class wraps {@link com.brimeria.general.LockException LockException}
 * error messages and pageContext related information to be thrown as a
 * {@link javax.servlet.jsp.JspTagException JspTagException}.
 * More documentation on the base class is available at
 * {@link com.brimeria.client.taglib.JspTagChainedException JspTagChainedException}.
 *
 */
public class JspTagLockException extends JspTagChainedException 
{
    /**
     * Creates an instance of the class.
     *
     * @param lockExc  The <code>LockException</code> to chain.
     * @param message The error message stating what went wrong.
     */
    public JspTagLockException(LockException lockExc, String message)
    {
        // A non-null message overrides the lock exception's message.
        super(lockExc, message);
    }

    /**
     * Creates an instance of the class.
     *
     * @param lockExc  The <code>LockException</code> to chain.
     */
    public JspTagLockException(LockException lockExc)
    {
        // With no message given, the lock exception's own message is reported. A null exception
        // throws in the base constructor.
        super(lockExc);
    }
}
