/*
 * Walks the thread tree of an item found by name in the page context and emits either the default
 * markup or the JSP body once for each thread. doStartTag calls init to look up the item and fetch
 * its threads to the set depth. It then either writes the default format repeatedly in a loop, or
 * sets the item and level attributes and repeats the body through doAfterBody. Both paths advance
 * with nextThread, a depth-first walk kept in m_tree and m_indexStack. ThreadsFormat reads the
 * current position through getCurrentTree and getParentItem.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ItemTree;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class ThreadsTag extends DefaultTagConfig
{
  private static final String TAG_NAME = "threads";
  private ItemTree m_tree;
  private ThreadsFormat m_defaultFormat;
  /**
   * Stays -1 unless setDepth receives a non-null value; passed as given to getThreads.
   */
  private int m_depth = -1;
  private IItem m_parentItem = null;
  private String m_name = null;
  /**
   * Each entry is the position of a subtree among its parent's children, pushed on descent and
   * popped on ascent, so the top tells nextThread which sibling to try next.
   */
  private Stack m_indexStack = new Stack();
  private String m_id = null;
  private String m_body = null;
  
  public ThreadsTag()
  {
    m_defaultFormat = new ThreadsFormat(getDefaultBody(TAG_NAME + ".body"), this);
  }
  
  public void setDepth(Integer depth)
  {
    if (depth != null)
    {
      m_depth = depth.intValue();
    }
  }
  
  public void setName(String name)
  {
    m_name = name;
  }
  
  public void setId(String id)
  {
    m_id = id;
  }
  
  public void setBody(String body)
  {
    m_body = body;
  }
  
  private void init() throws JspTagException
  {
    // findAttribute searches page, request, session and application scope in that order; a missing
    // or non-IItem value raises itemNotFound.
    Object parentItem = pageContext.findAttribute(m_name);
    if (parentItem instanceof IItem)
    {
      m_parentItem = (IItem) parentItem;
      try
      {
        m_tree = m_parentItem.getThreads(m_depth);
      }
      catch (Exception ex)
      {
        throw MaeUtils.asJspTagException(pageContext,ex,"chainedException_excMsg");
      }
    }
    else
    {
      throw MaeUtils.createJspTagException(pageContext,
          "itemNotFound_name", m_name);
    }
  }
  
  // Depth-first step to the next thread in the tree; false when the walk is done.
  private boolean nextThread()
  {
    // A node with children always descends to the first child, pushing 0.
    IItem[] children = m_tree.getChildItems();
    if (children.length > 0)
    {
      m_indexStack.push(new Integer(0));
      m_tree = m_tree.getSubTree(children[0]);
      return true;
    }
    int index;
    // With no children, climb one level at a time and try the next sibling. For example, a popped
    // index of 1 under a parent with 2 children gives 2, which is out of range, so the walk climbs
    // again. Reaching level 0 ends the walk.
    do
    {
      if (m_tree.getLevel() == 0)
      {
        return false;
      }
      m_tree = m_tree.getParentTree();
      children = m_tree.getChildItems();
      index = ((Integer) m_indexStack.pop()).intValue() + 1;
    }
    while (index >= children.length);
    m_indexStack.push(new Integer(index));
    m_tree = m_tree.getSubTree(children[index]);
    return true;
  }
  
  protected void doDefault() throws IOException, JspException
  {
    JspWriter out = pageContext.getOut();
    StringBuffer buff = new StringBuffer();
    m_defaultFormat.format("", buff);
    out.print(buff.toString());
  }
  
  public int doStartTag() throws JspException
  {
    init();
    // An item with no threads writes nothing and skips the body.
    if (m_tree.getChildItems().length > 0)
    {
      if (defaultBody())
      {
        writeDefaultMarkup();
        return SKIP_BODY;
      }
      else
      {
        // Sets the variables before the first body evaluation so the body sees the first thread.
        doBody();
        return EVAL_BODY_TAG;
      }
    }
    return SKIP_BODY;
  }
  
  private void  doBody() throws JspException
  {
    try
    {
      if( m_id != null )
      {
        IItem item = m_tree.getRootItem();
        // At the top of the tree the root may be null, so the parent item is exposed instead.
        if (null == item)
        {
          item = m_parentItem;
        }
        pageContext.setAttribute( m_id, item );
      }
      pageContext.setAttribute("level",
          new Integer(m_tree.getLevel()));
    }
    catch( Exception ex )
    {
      throw MaeUtils.asJspTagException(pageContext,ex,"chainedException_excMsg");
    }
  }
  
  public int doAfterBody() throws JspException
  {
    BodyContent body = getBodyContent();
    try
    {
      // Each pass's output is copied out and then cleared, so every thread's body appears exactly
      // once.
      body.writeOut(getPreviousOut());
    }
    catch (IOException e)
    {
      throw MaeUtils.asJspTagException(pageContext,e,"ioException_excMsg");
    }
    body.clearBody();
    if (nextThread())
    {
      doBody();
      return EVAL_BODY_TAG;
    }
    return SKIP_BODY;
  }
  
  private void writeDefaultMarkup() throws JspException
  {
    try
    {
      doDefault();
    }
    catch (IOException exc)
    {
      throw MaeUtils.asJspTagException(pageContext,exc,"chainedException_excMsg");
    }
    while (nextThread())
    {
      try
      {
        doDefault();
      }
      catch (IOException exc)
      {
        throw MaeUtils.asJspTagException(pageContext,exc,"chainedException_excMsg");
      }
    }
  }
  
  public IItem getParentItem()
  {
    return m_parentItem;
  }
  
  public ItemTree getCurrentTree()
  {
    return m_tree;
  }
  
  private boolean defaultBody()
  {
    // Only the exact attribute value "default" selects the built-in format.
    return "default".equals(m_body);
  }
  
  /**
   * Returns the attributes to their unset values, with depth back to -1.
   */
  public void clearDown()
  {
    super.clearDown();
    m_name = null;
    m_id = null;
    m_body = null;
    m_depth = -1;
  }
}
