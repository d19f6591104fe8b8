/*
 * Renders its body only when the exp attribute holds a usable value. A null exp always skips the
 * body. The treatEmptyAsNull flag also skips blank values, and treatNullAsNull skips the literal
 * text null. The body is written once to the enclosing writer, and doEndTag resets every attribute
 * so a reused instance starts from the defaults.
 */
package com.brimeria.client.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;

public class TxtConditionalTag extends MaeBodyTagSupport
{
  private String m_exp;
  private boolean m_treatEmptyAsNull = false;
  private boolean m_treatNullAsNull = false;

  public void clearDown()
  {
    m_exp = null;
    m_treatEmptyAsNull = false;
    m_treatNullAsNull = false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.servlet.jsp.tagext.Tag#doStartTag()
   */
  public int doStartTag() throws JspException
  {
    if(m_exp == null)
    {
      return SKIP_BODY;
    }
    else
    {
      // Both checks trim first, so "  " is skipped under treatEmptyAsNull and " null " under
      // treatNullAsNull.
      if(m_treatEmptyAsNull && m_exp.trim().length() == 0)
      {
        return SKIP_BODY;
      }
      else if(m_treatNullAsNull && m_exp.trim().equals("null"))
      {
        return SKIP_BODY;
      }
      else
      {
        return EVAL_BODY_TAG;
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.servlet.jsp.tagext.BodyTag#doAfterBody()
   */
  public int doAfterBody() throws JspException
  {
    try
    {
      // XSS: No escaping required, just writes body content
      getBodyContent().writeOut(getBodyContent().getEnclosingWriter());
      // Returning SKIP_BODY after the single copy keeps the body from being evaluated again.
      return SKIP_BODY;
    }
    catch (IOException e)
    {
      throw MaeUtils.createJspTagException(pageContext,
          "ioException_excMsg", e.getMessage());
    }
  }
  /*
   * (non-Javadoc)
   * 
   * @see javax.servlet.jsp.tagext.Tag#doEndTag()
   */
  public int doEndTag() throws JspException
  {
    clearDown();
    return EVAL_PAGE;
  }
  /**
   * @param exp
   *          The exp to set.
   */
  public void setExp(String exp)
  {
    m_exp = exp;
  }
  /**
   * @return Returns the exp.
   */
  public String getExp()
  {
    return m_exp;
  }

  public void setTreatEmptyAsNull(boolean treatEmptyAsNull)
  {
    m_treatEmptyAsNull = treatEmptyAsNull;
  }

  public void setTreatNullAsNull(String treatNullAsNull)
  {
    // Only "true", in any letter case, sets the flag; any other text, or null, clears it.
    m_treatNullAsNull = (Boolean.valueOf(treatNullAsNull)).booleanValue();
  }
}
