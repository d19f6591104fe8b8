/*
 * Supplies the placeholders that MsFormat fills in when it formats a pattern for
 * ItemAttachPointsTag. Each entry pairs a placeholder name with a getter that computes its text
 * from the tag's state and the object being formatted. The hosts and branches sections return
 * empty strings when the tag says they should not be shown. The help message and the separator
 * appear only when both sections are shown.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * Format string used by the ItemAttachPointsTag
 * 
 */
public class ItemAttachPointFormat
  extends MsFormat
  {
  private ItemAttachPointsTag m_tag;
  public ItemAttachPointFormat(String thePattern, ItemAttachPointsTag tag)
    {
    super(thePattern);
    m_tag = tag;
    }

  /**
   * Builds a new set of getters on every call, and all of them read the tag given to the
   * constructor.
   */
  public IGetObjectProperty[] getPlaceHolderDefinition()
    {
    IGetObjectProperty propMaybeHosts = new IGetObjectProperty()
      {
      public String getName()
        {
        return "maybeHostsTag";
        }
        public Object get(Object obj)
        throws ResourceException, AuthorizationException, JspException
          {
          // The hosts markup is built only when the tag says hosts are shown; otherwise the
          // placeholder gives an empty string.
          if(m_tag.shouldShowHosts())
            {
            return m_tag.buildMarkupForHosts();
            }
          return "";
          }      
      };
    IGetObjectProperty propMaybeBranches = new IGetObjectProperty()
      {
      public String getName()
        {
        return "maybeBranchesTag";
        }
        public Object get(Object obj)
        throws ResourceException, AuthorizationException, JspException
          {
          if(m_tag.shouldShowBranches())
            {
            return m_tag.buildMarkupForBranches();
            }
          return "";
          }      
      };
    IGetObjectProperty propHiddenView = new IGetObjectProperty()
      {
      public String getName()
        {
        return "hiddenView";
        }
        public Object get(Object obj)
        throws ResourceException, AuthorizationException, JspException
          {
          // getName() here is this getter's own name, so the tag's hiddenView part is formatted
          // against the same object.
          return m_tag.formatPlaceholder(m_tag.getPart(getName()), obj);
          }      
      };
    IGetObjectProperty propDefaultViewKey = new IGetObjectProperty()
      {
      public String getName()
        {
        return "defaultViewKey";
        }
        public Object get(Object obj)
        throws ResourceException, AuthorizationException
          {
          // A fixed form field name, paired with defaultViewValue, which holds the tag's default
          // view key.
          return "apDefaultView";
          }      
      };
    IGetObjectProperty propDefaultViewValue = new IGetObjectProperty()
      {
      public String getName()
        {
        return "defaultViewValue";
        }
        public Object get(Object obj)
        throws ResourceException, AuthorizationException
          {
          return m_tag.getDefaultViewDataKey();
          }      
      };
    IGetObjectProperty propMaybeHelp = new IGetObjectProperty()
      {
      public String getName()
        {
        return "maybeHelpMessage";
        }
        public Object get(Object obj)
        throws ResourceException, AuthorizationException, JspException
          {
          // Appears only when both hosts and branches are shown; if either is hidden the
          // placeholder gives an empty string, and the separator below follows the same rule.
          if(m_tag.shouldShowBranches() && m_tag.shouldShowHosts())
            {
            return m_tag.formatPlaceholder(m_tag.getPart("helpMessageMarkup"), obj);
            }
          return "";
          }      
      };
    IGetObjectProperty propHelpMessage = new IGetObjectProperty()
      {
      public String getName()
        {
        return "helpMessage";
        }
        public Object get(Object obj)
        throws ResourceException, AuthorizationException, JspException
          {
          return m_tag.getHelpMessage();
          }      
      };
    IGetObjectProperty propMaybeSeparator = new IGetObjectProperty()
      {
      public String getName()
        {
        return "maybeSeparator";
        }
        public Object get(Object obj)
        throws ResourceException, AuthorizationException, JspException
          {
          if(m_tag.shouldShowBranches() && m_tag.shouldShowHosts())
            {
            return m_tag.formatPlaceholder(m_tag.getPart("separator"), obj);
            }
          return "";
          }      
      };    
    IGetObjectProperty[] m_Gets = { propMaybeHosts, propMaybeBranches, 
                                    propHiddenView, propDefaultViewKey, 
                                    propDefaultViewValue, propMaybeHelp,
                                    propHelpMessage, propMaybeSeparator };

    return m_Gets;
  }

  }
