package com.brimeria.client.taglib;

import java.text.MessageFormat;

import javax.servlet.jsp.JspException;

/**
 * This class is part of the extension to the java.text.MessageFormat used by the MediaSurface
 * JSPs. It provides a constituent part of a format string broken into segments by field
 * replacements.
 */
class MsFormatSegment
{
    private final MessageFormat       m_messageFormat;
    private final IGetObjectProperty[] m_gets;
    private final Object[]            m_args;

    /**
     * @param messageFormat defines the literal part of the segment. This object is constructed just
     *                      as in the MessageFormat, and parsing the pattern with no parameters
     *                      defined.
     * @param gets The IGetProperty implementations that supply the string values for processing by
     *             each {n} element within the format string.
     */
    public MsFormatSegment(MessageFormat messageFormat, IGetObjectProperty[] gets)
    {
        m_messageFormat = messageFormat;
        m_gets = gets;
        // There is one argument slot per getter. The array is reused on every call, so one segment
        // must not be formatted by two threads at once.
        m_args = new Object[gets.length];
    }

    public StringBuffer format(Object obj, StringBuffer buffer) throws JspException
    {
        int num = m_gets.length;
        try
        {
            for (int ct = 0; ct < num; ct++)
            {
                m_args[ct] = m_gets[ct].get(obj);
            }
        }
        catch(JspException jspSrc)
        {
            throw(jspSrc);
        }
        catch(Exception src)
        {
            throw(MaeUtils.asJspTagException(src));
        }

        // Getter n supplies {n} of this segment's literal pattern.
        return(m_messageFormat.format(m_args, buffer, null));
    }
}
