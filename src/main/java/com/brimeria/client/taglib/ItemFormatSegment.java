package com.brimeria.client.taglib;

import com.brimeria.client.IItem;

import java.text.MessageFormat;

import javax.servlet.jsp.JspException;

/**
 * Format segment for formatting strings for items.
 */
class ItemFormatSegment
{
    /**
     * Format to apply.
     */
    private final MessageFormat m_messageFormat;

    /**
     * Gets.
     */
    private final IGetItemProperty[] m_gets;

    /**
     * Arguments.
     */
    private final Object[] m_args;

    /**
     * Construct.
     * @param messageFormat message format
     * @param gets gets
     */
    public ItemFormatSegment(MessageFormat messageFormat,
        IGetItemProperty[] gets)
    {
        m_messageFormat = messageFormat;
        m_gets = gets;
        // This argument array is reused on every call, so one segment must not format two items at
        // the same time.
        m_args = new Object[gets.length];
    }

    /**
     * Populate args and formatted value buffer.
     * @param item item
     * @param buffer buffer
     * @return the buffer
     * @throws JspException if error
     */
    public StringBuffer format(IItem item, StringBuffer buffer)
        throws JspException
    {
        int num = m_gets.length;
        for (int ct = 0; ct < num; ct++)
        {
            Object arg;
            // A JspException passes through unchanged. Any other exception is wrapped.
            try
            {
                arg = m_gets[ct].get(item);
            }
            catch (JspException jspSrc)
            {
                throw jspSrc;
            }
            catch (Exception src)
            {
                throw MaeUtils.asJspTagException(src);
            }

            m_args[ct] = arg;
        }

        // Each getter's result fills the argument at its index: getter 0 supplies {0}, getter 1
        // supplies {1}, and so on.
        return m_messageFormat.format(m_args, buffer, null);
    }
}
