/*
 * Supplies the placeholder values used to format one entry of a ThreadsTag listing. Each getter
 * reads the tag's current tree when called, so the tag must have moved its tree to the right
 * thread before format runs. The name and url values come from that tree's root item, or from the
 * tag's parent item when the root is null. The leveltab value repeats a configured tab string once
 * per tree level, cut from a static string that grows as needed.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ItemTree;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

public class ThreadsFormat extends MsFormat
{
  private static final String TAG_TYPE = "threads";
  private static final String LEVEL_TAB_STRING = Defaults.getPart(TAG_TYPE, "leveltab");
  private ThreadsTag m_tag = null;
  /**
   * Shared by every instance and only ever grows; it is read and appended only inside the lock in
   * the leveltab getter.
   */
  private static String s_tabs = "";
  
  public ThreadsFormat(String pattern, ThreadsTag tag)
  {
    super(pattern);
    m_tag = tag;
  }
  
  public IGetObjectProperty[] getPlaceHolderDefinition()
  {
    IGetObjectProperty getThreadName = new IGetObjectProperty()
    {
      public String getName()
      {
        return "name";
      }
      
      public Object get(Object obj) throws ResourceException, AuthorizationException
      {
        ItemTree item_tree = m_tag.getCurrentTree();
        // A null root falls back to the parent item, so the name and url placeholders still
        // resolve at the top of the tree.
        IItem thread_item = item_tree.getRootItem();
        if (null == thread_item)
        {
          thread_item = m_tag.getParentItem();
        }
        return thread_item.getFullName();
      }
    };
    
    IGetObjectProperty getUrl = new IGetObjectProperty()
    {
      public String getName()
      {
        return "url";
      }
      
      public Object get(Object obj) throws ResourceException, AuthorizationException
      {
        ItemTree item_tree = m_tag.getCurrentTree();
        IItem thread_item = item_tree.getRootItem();
        if (null == thread_item)
        {
          thread_item = m_tag.getParentItem();
        }
        return thread_item.getUrl();
      }
    };
    
    IGetObjectProperty getLevelTab = new IGetObjectProperty()
    {
      public String getName()
      {
        return "leveltab";
      }
      
      public Object get(Object obj) throws ResourceException, AuthorizationException
      {
        ItemTree item_tree = m_tag.getCurrentTree();
        int level = item_tree.getLevel();
        // If the tab string were two characters long, level 3 would need 6 characters: s_tabs is
        // appended to until it holds at least 6, and its first 6 are returned; level 0 gives an
        // empty string.
        int requiredLength = LEVEL_TAB_STRING.length() * level;
        String s;
        // The lock is the anonymous class object, which all instances share, so concurrent formats
        // cannot interleave the append and the substring on the static cache.
        synchronized (this.getClass())
        {
          while (s_tabs.length() < requiredLength)
          {
            s_tabs += LEVEL_TAB_STRING;
          }
          s = s_tabs.substring(0, requiredLength);
        }
        return s;
      }
    };
    return new IGetObjectProperty[]
    {
      getThreadName, getUrl, getLevelTab
    };
  }
}
