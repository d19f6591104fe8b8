package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;

/**
 * Syntax:
 * 
 * &lt;inlines name= type= mediasurface="" 
 * 			maxnum="" view="" sortfield="" sortreversed=""&gt;&lt;/inlines&gt;
 * 
 * where <br>
 * _name_ is the name of the inline link.<br>
 * _type_ is the (optional) type of the inline items<br>
 * _Object_ is the object to use as root of search for related items<br>
 * _maxnum_ determines the maximum number of items to work with
 * 
 * Within the body, we should be able to loop through a collection of related items.
 * 
 * For Example:
 * 
 * &lt;inlines mediasurface="var" name="connected"&gt;
 * 	&lt;itemread&gt;
 * 		&lt;show property="name&gt;
 * 		&lt;show property="type&gt;
 * 	&lt;/item&gt;
 * &lt;/inlines&gt;
 * 
 *
 */
public class InlinesTag extends ItemTagSupport {

  /**
   * Also keys the ".parents" default body lookup below.
   */
  private static final String TAG_NAME = "inlines";
  private static final String BODY_DEFAULT = "default";



  private boolean m_returnParents = false;


  private static final String DEFAULT_PATTERN = Defaults.getDefaultBody(TAG_NAME);

  // markup for parents in case returnParents is set to true.
  private static final String DEFAULT_PARENT_PATTERN = Defaults.getDefaultBody(TAG_NAME + ".parents");

  protected String getDefaultPattern() { return DEFAULT_PATTERN; }
  protected String getDefaultParentPattern() { return DEFAULT_PARENT_PATTERN; }

  /**
   * With no children, nothing is written, not even the wrapper span. The span opens only when all
   * of these hold: "ms-in-situ-editing" is set, the content type is missing or exactly
   * "text/html", and inSituMode is missing or true.
   */
  public int doStartTag() throws JspException {
  	readChildren();
  	
  	if (getChildCount() > 0){

	  String insituMode = (String) pageContext.getRequest().getAttribute( 
	      "ms-in-situ-editing" );
	  if (insituMode != null) {
	      
        String contentType = (String) pageContext.getRequest().getAttribute( "msContentType" );
        if ((contentType == null) ||
           (contentType != null) && (contentType.equals("text/html")))
       {
         // This is the value InSituTag stores. A missing value enables the span.
         Boolean bMode = (Boolean)pageContext.getRequest().getAttribute( InSituTag.IN_SITU_MODE_SCRIPT_VARIABLE );
         if ((bMode == null) ||
             (bMode != null) && bMode.booleanValue())
         {
            JspWriter out = pageContext.getOut();
            try {
            
            out.print("<span mstagname='iteminline' itemid='" + getParentItem().getKey()+ "'>");

          }catch (IOException e) {throw new JspException(e);}
	      }
      }
    }  	
  	
  	
    m_index = 0;
    // A body of exactly "default" (case-sensitive here) writes built-in markup and skips the body.
    // Any other body is evaluated per item.
    if (BODY_DEFAULT.equals(m_body)) {
      writeDefaultMarkup();
      return SKIP_BODY;
    } else {
      doBody();
      return EVAL_BODY_AGAIN;
    }
    
  }else{
    return SKIP_BODY;
  }

  }
  
  public int doEndTag() throws JspException {
  	// This test must stay identical to the one in doStartTag, so every opening span gets its
  	// closing "</span>" and no stray closer is written.
  	if (getChildCount() > 0){
	  String insituMode = (String) pageContext.getRequest().getAttribute( 
	      "ms-in-situ-editing" );
	  if (insituMode != null) {
	      
        String contentType = (String) pageContext.getRequest().getAttribute( "msContentType" );
        if ((contentType == null) ||
           (contentType != null) && (contentType.equals("text/html")))
       {
         Boolean bMode = (Boolean)pageContext.getRequest().getAttribute( InSituTag.IN_SITU_MODE_SCRIPT_VARIABLE );
         if ((bMode == null) ||
             (bMode != null) && bMode.booleanValue())
         {
            JspWriter out = pageContext.getOut();
            try {
            
            out.print("</span>");

          }catch (IOException e) {throw new JspException(e);}
	      }
      }
    }  	  
    	
    }
    // clearDown runs on every path except when writing throws.
    clearDown();
    return EVAL_PAGE;
  
  }



  /**
   * The returnparents flag picks inline parents instead of inline items. The same flag is passed
   * on to linksToItems and selects the parent default format.
   */
  protected IItem[] getItems(IItem item) throws ResourceException, AuthorizationException  {
    if (m_returnParents)
      m_links = item.getInlineParentItems(getType(), getSortField(), getSortReversed(), getNumber(), getView());
    else
      m_links = item.getInlineItems(getType(), getSortField(), getSortReversed(), getNumber(), getView());
      
    return linksToItems( m_links, m_returnParents );
  }

  public void setReturnparents(String returnParents) throws JspTagException {
    m_returnParents = MaeUtils.jspBooleanValueOf(returnParents, pageContext, "returnparents");
  }

  protected boolean isParentDefaultFormat() {
    return m_returnParents;
  }

}
