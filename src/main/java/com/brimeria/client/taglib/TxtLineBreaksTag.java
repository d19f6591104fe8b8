/*
 * Buffers its body and, in doEndTag, writes it to the page after StringUtils.convertToHtml changes
 * its line breaks to HTML. doAfterBody returns SKIP_BODY, so the body is evaluated once before
 * conversion.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;

/**
 * Class TxtLineBreaksTag. Reformats the text body, converting its line breaks
 * to HTML.
 */
public class TxtLineBreaksTag extends MaeBodyTagSupport
{
  public TxtLineBreaksTag()
  {
    super();
  }
  public int doStartTag()
  {
    return EVAL_BODY_TAG;
  }
  public void doInitBody() throws JspTagException
  {

  }
  public int doAfterBody()
  {
    return SKIP_BODY;
  }
  public int doEndTag() throws JspTagException
  {
    try
    {
      String src = bodyContent.getString();
      // These arguments are all that separate this tag from TxtParagraphsTag, which passes 0, 2
      // and true instead.
      String result = StringUtils.convertToHtml(src, false,
          1, 0, false);
      pageContext.getOut().write(result);
    }
    catch (IOException e)
    {
      throw MaeUtils.asJspTagException(pageContext,e,"ioException_excMsg");
    }
    return EVAL_PAGE;
  }
  public void clearDown()
  {
  }
}
