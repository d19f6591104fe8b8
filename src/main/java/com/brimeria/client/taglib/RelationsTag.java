package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspTagException;

/**
 * Implementation of the relations tag, which displays a list of related items. To find
 * a list of related items, the calling tag must be registered as an item tag mediator.
 * <p>Tag attributes</p>
 * <ul>
 * <li> type - field display type (BRIEF or DESCRIPTION)
 * <li> legend - defines the text to display immediately before the list of items is displayed
 * <li> showmultiline - true if each related item to be displayed on a separate line
 * <li> paging - used to switch on or off paging for the result
 * <li> star - if there are more than this many items, begin paging at this number. Sensible high default
 *              value is set at runtime
 * <li> number - only display (or allow paging access to) this value or less of the items in the list
 * <li> returnparents - if true, only parent items will be returned
 * <li> sortby - field by which to sort the list
 * <li> sortreversed - if true, sort in descending order
 * <li> template - optional name of template module to use
 * </ul>
 *
 */

public class RelationsTag extends ItemTagSupport {

  /** Name of this tag */
  private static final String TAG_NAME = "relations";
  
    
  /**
   * Return the default pattern for the tag body.
   * @return the default pattern of the relations tag
   */
  protected String getDefaultPattern(){  
  	// The default body pattern is looked up once per class load from Defaults, under the tag name
  	// relations.
  	return DEFAULT_PATTERN;
  }
  
  /**
   * Returns a list of items related to the specified item
   * @see com.brimeria.client.taglib.ItemTagSupport#getItems(com.brimeria.client.IItem)
   * @see #m_returnParents
   */
  protected IItem[] getItems(IItem item) throws ResourceException, AuthorizationException {
      
      // get a list of related items
      if(m_returnParents)
        m_links = item.getRelatedParentItems(
          getType(), getSortField(),getSortReversed(),
          getNumber(), getView());
      else
        m_links = item.getRelatedItems(
          getType(), getSortField(),getSortReversed(),
          getNumber(), getView());

      // convert to a list of items
      IItem[] items = linksToItems(m_links, m_returnParents);
      
      // m_links keeps the links just fetched. linksToItems gets the same returnparents flag, so
      // the items follow the query that produced them. Sort field, order, number and view all come
      // from the tag attributes.
      return items;
      
  }

  /**
   * the returnparents attribute is used when the link links provide 
   * access to parent rather than related items. If returnparents is set to true,
   * the list of items will consist of the parent items to which the specified item 
   * is related. 
   */
  private boolean m_returnParents = false;
  /**
   * Parsed with MaeUtils.jspBooleanValueOf, which is also given the attribute name returnparents.
   * When true, getItems asks for parent items instead of related items.
   */
  public void setReturnparents(String returnParents) throws JspTagException {
    m_returnParents = MaeUtils.jspBooleanValueOf(returnParents, pageContext, 
    		"returnparents");
  } 
  
  /** The default pattern. Override this for your own tag. */
  private static final String DEFAULT_PATTERN = Defaults.getDefaultBody(TAG_NAME);
}
