package com.brimeria.client.taglib;

import com.brimeria.client.IStructure;

import java.text.MessageFormat;

import javax.servlet.jsp.JspException;

class StructureFormatSegment {
  private final MessageFormat m_messageFormat;
  private final IGetStructureProperty[] m_gets;
  private final Object[] m_args;

  /**
   * Constructor
   * 
   * @param messageFormat
   *          The message format defining this segment.
   * @param gets
   *          The methods to use to acquire the substitution values.
   */
  public StructureFormatSegment(MessageFormat messageFormat, IGetStructureProperty[] gets) {
    m_messageFormat = messageFormat;
    m_gets = gets;
    // The argument array is reused on every call, so a segment must not format from two threads at
    // once.
    m_args = new Object[gets.length];
  }

  /**
   * Formats the property into a buffer.
   * @param structure The structure.
   * @param buffer The string buffer.
   * @return The buffer
   * @throws JspException 
   */
  public StringBuffer format(IStructure structure, StringBuffer buffer) throws JspException
  {
    final int num = m_gets.length;
    for (int ct = 0; ct < num; ++ct) {
      Object arg;
      try {
        arg = m_gets[ct].get(structure);
      } catch (final JspException jspSrc) {
        throw jspSrc;
      } catch (final Exception src) {
        throw MaeUtils.asJspTagException(src);
      }
      m_args[ct] = arg;
    }
    // Arguments line up by index with the getters given to the constructor.
    return m_messageFormat.format(m_args, buffer, null);
  }
}
