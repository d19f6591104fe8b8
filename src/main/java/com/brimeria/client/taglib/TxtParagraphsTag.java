/*
 * Buffers its body and, in doEndTag, writes it to the page after StringUtils.convertToHtml changes
 * its paragraphs to HTML. doAfterBody returns SKIP_BODY, so the body is evaluated once before
 * conversion.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;

/**
 * Class TxtParagraphsTag. Reformats the text body, converting its paragraphs
 * to HTML.
 */
public class TxtParagraphsTag extends MaeBodyTagSupport
{
  public TxtParagraphsTag()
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
      // These arguments are all that separate this tag from TxtLineBreaksTag, which passes 1, 0
      // and false instead.
      String result = StringUtils.convertToHtml(src, false,
          0, 2, true);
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
