package com.brimeria.client.taglib;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.jsp.JspTagException;

/**
 * This class wraps Exceptions which do not extend
 * {link javax.servlet.ServletException ServletException} so they may be
 * thrown in methods which only declare they may throw an
 * {link javax.servlet.ServletException ServletException}. 
 *
 */
public class JspTagChainedException
    extends JspTagException
    implements IChainedException
{
    private Throwable m_baseException = null;
    private String m_message = null;

    /**
     * Creates an instance of the class.
     *
     * @param baseException  The <code>Throwable</code> exception to chain.
     * @param message The error message stating what went wrong.
     */
    public JspTagChainedException(Throwable baseException, String message)
    {
        super();

        // A null cause is rejected at once, because every delegating method below dereferences it.
        if (baseException == null)
        {
            throw new NullPointerException(
                Messages.getMessage("nullExceptionToChain",
                    Locale.getDefault()).format(null));
        }
        m_baseException = baseException;
        m_message = message;
    }

    /**
     * Creates an instance of the class.
     *
     * @param baseException  The <code>Throwable</code> exception to chain.
     */

    public JspTagChainedException(Throwable baseException)
    {
        this(baseException, null);
    }

    /**
     * Delegates to the root cause.
     *
     * @return The root cause.
     */
    public Throwable fillInStackTrace()
    {
        // Throwable's constructor calls fillInStackTrace before m_baseException is assigned, so
        // this null branch is taken then. After construction, the call refills the cause's trace
        // instead.
        if (m_baseException == null)
        {
            return super.fillInStackTrace();
        }
        return m_baseException.fillInStackTrace();
    }

    /**
     * Delegates to the root cause.
     * Note that if the client chose to override the message in a
     * constructor, then that message takes precedence over that
     * furnished by this method.
     *
     * @return The Localised message of the root cause.
     */
    public String getLocalizedMessage()
    {
        // A message given at construction wins over the cause's message.
        return m_message == null ? 
                    m_baseException.getLocalizedMessage() :
                    m_message;
    } 

    /**
     * Delegates to the root cause.
     * Note that if the client chose to override the message in a
     * constructor, then that message takes precedence over that
     * furnished by this method.
     *
     * @return The message of the root cause.
     */
    public String getMessage()
    {
        return m_message == null ? m_baseException.getMessage() : m_message;
    }
    
    /**
     * Delegates to the root cause.
     */
    public void printStackTrace()
    {
        m_baseException.printStackTrace();
    }

    /**
     * Delegates to the root cause.
     * @param s  The stream for use when writing stack trace information.
     */
    public void printStackTrace(PrintStream s)
    {
        m_baseException.printStackTrace(s);
    }

    /**
     * Delegates to the root cause.
     * @param s  The stream for use when writing stack trace information.
     */
    public void printStackTrace(PrintWriter s)
    {
        m_baseException.printStackTrace(s);
    }

    /**
     * Delegates to the root cause.
     *
     * @return  The string representation of the root cause
     */
    public String toString()
    {
        // Reports the cause, so the wrapper's class name does not appear.
        return m_baseException.toString();
    }

    /**
     * Get the actual Throwable exception.
     *
     * @return The root cause
     */
    public Throwable getRootCause()
    {
        // Never null on a constructed instance.
        return m_baseException;
    }
}
