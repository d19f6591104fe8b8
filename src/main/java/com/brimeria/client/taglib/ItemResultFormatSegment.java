/*
 * Formats one piece of a result pattern. For each getter it fetches a value from the search result
 * and its item into an argument array kept across calls, then lets the MessageFormat append the
 * text to the buffer.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.SearchResult;

import java.text.MessageFormat;

import javax.servlet.jsp.JspException;

/* package */class ItemResultFormatSegment {
	private final MessageFormat m_messageFormat;

	private final IGetItemResultProperty[] m_gets;

	private final Object[] m_args;

	public ItemResultFormatSegment(final MessageFormat messageFormat, final IGetItemResultProperty[] gets) {
		m_messageFormat = messageFormat;
		m_gets = gets;
		m_args = new Object[gets.length];
	}

	public StringBuffer format(final SearchResult result, final StringBuffer buffer) throws JspException {
		try {
			final IItem item = result.getItem();
			for (int ct = 0, num = m_gets.length; ct < num; ct++) {
				Object arg;
				try {
					arg = m_gets[ct].get(result, item);
				} catch (JspException jspSrc) {
					throw jspSrc;
				} catch (Exception src) {
					throw MaeUtils.asJspTagException(src);
				}
				m_args[ct] = arg;
			}
		} catch (Exception ex) {
			throw MaeUtils.asJspTagException(ex);
		}

		// A null FieldPosition means no field positions are tracked.
		return m_messageFormat.format(m_args, buffer, null);
	}
}
