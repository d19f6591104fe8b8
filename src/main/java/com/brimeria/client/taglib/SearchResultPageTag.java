/*
 * Iterates over one page of search results inside a searchResults tag. On start it finds the
 * SearchResultsTag ancestor, takes its result page and base result number, and reads that page's
 * results into m_results. With body set to default it prints every result through an
 * ItemResultFormat built from the searchResultPage default pattern. Otherwise it repeats the body
 * once per result, exposing the current result under the id attribute together with its overall
 * resultNumber. m_defaultFormat is built with this tag as its item result context.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.SearchResult;
import com.brimeria.client.SearchResultPage;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class SearchResultPageTag extends MaeBodyTagSupport implements IItemResultContext {

  private static final String BODY_DEFAULT = "default";
  private static final String TAG_NAME = "searchResultPage";

  /**
   * Resolved once for the class from the defaults for searchResultPage.
   */
  private static final String DEFAULT_PATTERN =
    Defaults.getDefaultBody(TAG_NAME);

  // Tag operating as a item result context for the following tag.
  // in this case format

  private final ItemResultFormat m_defaultFormat =
      SearchResultPageTag.createDefaultFormat(this);

  static ItemResultFormat createDefaultFormat(IItemResultContext theContext) {
    return new ItemResultFormat(DEFAULT_PATTERN, theContext);
  }

  private SearchResult[] m_results;
  private SearchResultPage m_parent = null;
  /**
   * The value of the name attribute.
   */
  private String m_name = null;
  private int m_index;
  private String m_id = null;
  private String m_body = null;
  /**
   * Number of the first result on the page; adding m_index to it gives each result's overall
   * number.
   */
  private int m_base;

  /**
   * Sets the value of the name attribute.
   * @param name The value of the name attribute
   */
  public void setName(String name) {
    m_name = name;
  }

  public void setId(String id) {
    m_id = id;
  }

  public void setBody(String body) {
    m_body = body;
  }

  public int getResultNumber() {
    // With a base of 11, the result at index 2 reports 13.
    return m_base + getIndex();
  }

  protected int getIndex() {
    return m_index;
  }

  protected SearchResultPage getParentPage() throws JspException {
    Tag tag = findAncestorWithClass(this, SearchResultsTag.class);
    if (tag == null) {
      throw MaeUtils.createJspTagException(pageContext,
                                           "searchResultTagNotFound");
    }
    SearchResultsTag searchResultsTag = (SearchResultsTag) tag;
    SearchResultPage resultPage =  searchResultsTag.getResultPage();
    // Without a result page, numbering starts at 1 and readChildren finds no results.
    if (resultPage == null) {
      m_base = 1;
    }
    else {
      m_base = searchResultsTag.getBaseResultNumber();
    }
    return resultPage;
  }

  public int doStartTag() throws JspException {
  
   // The parent page is looked up only while m_results is null; clearDown empties m_results, so
   // the next use looks it up again.
   if (m_results == null) {
     m_parent = getParentPage();
   }

    readChildren(); // allows dynamic item lists on the fly
    if (getChildCount() > 0) {
      // The index restarts at 0 on every start, since clearDown leaves it unchanged.
      m_index = 0;
      if (BODY_DEFAULT.equals(m_body)) {
        try {
          doDefault();
        } catch (IOException exc) {
          throw MaeUtils.asJspTagException(pageContext, exc,
                                           "chainedException_excMsg");
        }
      } else {
        doBody();
      }
      // The body is still buffered in default mode; doAfterBody then writes it once and stops
      // because of the default check.
      return BodyTag.EVAL_BODY_BUFFERED;
    } else {
      return Tag.SKIP_BODY;
    }
  }

  private void doBody() throws JspException {
    if (m_id != null) {
      pageContext.setAttribute(m_id,
                               getCurrentObject());
      // resultNumber is set only alongside the id variable, and both go into page scope.
      pageContext.setAttribute("resultNumber", new Integer(getResultNumber()));
    }
  }

  public int doAfterBody() throws JspException {
    BodyContent body = getBodyContent();
    try {
      body.writeOut(getPreviousOut());
    } catch (IOException e) {
      throw MaeUtils.asJspTagException(pageContext, e,
                                       "ioException_excMsg");
    }
    // Clearing the buffer stops the next iteration from writing the previous content again.
    body.clearBody();
    m_index++;

    if (((m_index < getChildCount())) && !BODY_DEFAULT.equals(m_body)) {
      doBody();
      return BodyTag.EVAL_BODY_AGAIN;
    } else {
      return SKIP_BODY;
    }
  }

  /**
   * Unsets all of the member variables so that this object can be reused.
   */
  @Override
  public void clearDown() {
    super.clearDown();
    m_name = null;
    m_id = null;
    m_body = null;
    m_parent = null;
    m_results = null;
  }
  
  private SearchResult getResult() {
    return (m_results[getIndex()]);
  }

  protected Object getCurrentObject() {
    return getResult();
  }

  protected void readChildren() throws JspException {
    try {
      if (m_parent == null) {
        m_results = new SearchResult[0];
      }
      else {
        m_results = m_parent.getSearchResults();
      }
    } catch (Exception ex) {
      throw MaeUtils.asJspTagException(pageContext, ex,
                                       "chainedException_excMsg");
    }
  }

  protected int getChildCount() {
    return m_results.length;
  }

  protected void doDefault() throws IOException, JspException {
    JspWriter out = pageContext.getOut();
    StringBuffer buff = new StringBuffer();
    
    m_index = 0;
    while (m_index < getChildCount()) {
     // m_index advances with each result, so getResult and getResultNumber refer to the result
     // being formatted; afterwards it equals the result count.
     m_defaultFormat.format(getResult(), buff);   
      m_index++;                         
    }
    // All results are printed to the page writer in one call, ahead of any body content.
    out.print(buff.toString());
  }
  
}
