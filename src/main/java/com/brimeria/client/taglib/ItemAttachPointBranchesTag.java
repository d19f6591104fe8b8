/*
 * Renders one entry per attach-point branch supplied by the enclosing ItemAttachPointsTag. It
 * works in one of two ways: it loops the JSP body once per branch, with page attributes set for
 * the current branch, or it formats a default body pattern for every branch into one string. init
 * finds the parent tag, takes an iterator over its attach point list and loads the envelope and
 * default-body patterns. advanceIterator then moves to the next branch and sets the current error
 * state that format placeholders read back through getAttachPoint, currentHasErrors and
 * getCurrentErrorMessage. In error redirect mode each branch is wrapped so values stored in the
 * parent's error map replace the live ones, and the consumed map entries are removed when
 * rendering ends.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.datatypes.ViewData;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;

public class ItemAttachPointBranchesTag extends DefaultTagConfig
  {
  /**
   * These names are published to the page as primaryKey and selectKey. VIEW_KEY_PREFIX followed by
   * an item key names the error map entry that holds a view choice.
   */
  final static String PRIMARY_KEY = "apPrimary";
  final static String SELECT_KEY = "apBranches";
  final static String VIEW_KEY_PREFIX = "apView-";

  final static String TAGNAME = "itemAttachPointBranches";
  private ItemAttachPointsTag m_apTag;
  private Iterator m_branchIterator;
  /**
   * Holds the branch currently being rendered by the body or the default format; each
   * advanceIterator call replaces it.
   */
  private IPossibleAttachPoint m_currentAp;
  /**
   * m_apErrorMessage can still hold an earlier branch's text when the current branch has no error,
   * so readers must check m_apHasErrors first, as getCurrentErrorMessage does.
   */
  private boolean m_apHasErrors;
  private String m_apErrorMessage;
  /**
   * Holds the error map keys read during this rendering. The list is created only in error
   * redirect mode and is only used in that mode.
   */
  private List m_errorEntriesToRemove;
  /**
   * Maps the string form of each site view key to its ViewData, so that a stored view key can be
   * turned back into a view.
   */
  private Map m_views;
  private boolean m_useDefaultBody = false;
  private boolean m_useEnvelope = false;
  private String m_defaultBody;
  private String m_configBeforeBody;
  private String m_configAfterBody;
  /**
   * Stays true until doStartTag runs, so a buildMarkup call made outside the JSP tag cycle always
   * wraps its output in the envelopes.
   */
  private boolean m_notInJsp = true;
  
  /**
   * Resets the attribute-driven flags and the per-branch error state. m_notInJsp goes back to
   * true, so a later direct buildMarkup call gets envelopes again.
   */
  public void clearDown()
    {
    super.clearDown();
    m_useDefaultBody = false;
    m_useEnvelope = false;
    m_notInJsp = true;
    m_apHasErrors = false;
    m_apErrorMessage = null;
    }
    
  public int doStartTag()
  throws JspException
    {
    m_notInJsp = false;
    // The id names the page attribute that holds each branch, so it is required only when the body
    // is evaluated rather than replaced by the default body.
    if((getId() == null || getId().length() == 0) && !m_useDefaultBody)
      {
      throw MaeUtils.createJspTagException(pageContext, "idNotFound_tagname", TAGNAME);
      }
    
    // With the default body, buildMarkup produces everything in one write, envelopes included, and
    // the JSP body is never evaluated.
    if(m_useDefaultBody)
      {
      write(buildMarkup());
      return SKIP_BODY;
      }
    
    init();
    if(m_useEnvelope)
      {
      ItemAttachPointBranchesFormat startEnvelopeFormat = 
        new ItemAttachPointBranchesFormat(m_configBeforeBody, this);
      // The start envelope carries no per-branch values, so it is formatted against the parent's
      // dummy object and the result is written at once.
      write(startEnvelopeFormat.format(ItemAttachPointsTag.DUMMY_OBJECT, null).toString());
      }
    
    // execute body of tag as long as there are more branches to write out
    if(m_branchIterator.hasNext())
      {
      advanceIterator();
      setScriptingVariables();
      return EVAL_BODY_BUFFERED;
      }
    // With no branches the body is skipped, but doEndTag still writes the end envelope.
    return SKIP_BODY;
    }
  
  IPossibleAttachPoint getAttachPoint()
    {
    return m_currentAp;
    }
  
  ItemAttachPointsTag getParentTag()
    {
    return m_apTag;
    }
  
  /**
   * Must run before any branch is read. It binds the parent tag, starts a fresh iterator over the
   * parent's attach point list, derives display-only mode from the parent's verb, and loads the
   * envelope and default-body patterns. In error redirect mode it also builds the removal list and
   * the view lookup map that ErrorAttachPoint relies on; any failure while reading the site's
   * views becomes a JspException.
   */
  private void init()
  throws JspException
    {
    // get the parent tag - need only the first one 
    ItemAttachPointsTag ancestor = (ItemAttachPointsTag) findAncestorWithClass(this, ItemAttachPointsTag.class);
    if(ancestor == null)
      {
      throw MaeUtils.createJspTagException(pageContext, "incorrectTagMediator_expected", "itemAttachPoints");
      }
    m_apTag = ancestor;
    m_branchIterator = m_apTag.getAttachPointList().iterator();
    
    setDisplayOnly(getVerbId() == ITagMediator.DISPLAY);
    m_configBeforeBody = getStartEnvelope(TAGNAME);
    
    m_configAfterBody = getEndEnvelope(TAGNAME);
    
    try
      {
      m_defaultBody = getDefaultBodyForTag(TAGNAME);
      }
    catch(IOException e)
      {
      throw MaeUtils.asJspTagException(pageContext, e, "ioException_excMsg");
      }
    
    if(m_apTag.isErrorRedirect())
      {
      m_errorEntriesToRemove = new ArrayList();
      try
        {
        m_views = new HashMap();
        ViewData views[] = m_apTag.getItem().getSite().getViews();

        // hash the views for quick lookups
        for(int i = 0; i < views.length; i++)
          {
          ViewData viewData = views[i];
          // The map is keyed by the string form of each key because ErrorAttachPoint looks views
          // up with the String that getOldValue returns.
          m_views.put(viewData.getKey().toString(), viewData);
          }
        }
      catch(Exception e)
        {
        throw MaeUtils.asJspTagException(pageContext, e, "errorAccessingAPI_excMsg");
        }
      }
    
    }  
  
  /**
   * Precondition: the iterator has a next element. In error redirect mode the branch is wrapped so
   * its selection, primary flag, view and message come from the error map; otherwise the branch is
   * used as it is and marked error-free.
   */
  private void advanceIterator()
  throws JspException
    {
    if(m_apTag.isErrorRedirect())
      {
      m_currentAp = new ErrorAttachPoint(
        (IPossibleAttachPoint) m_branchIterator.next());
      String errorMessage = ((ErrorAttachPoint) m_currentAp).getErrorMessage();
      // A null message clears the flag but leaves the previous message text in place, which is
      // harmless because every reader checks the flag first.
      if(errorMessage == null)
        {
        m_apHasErrors = false;
        }
      else
        {
        m_apHasErrors = true;
        m_apErrorMessage = errorMessage;
        }
      }
    else
      {
      m_apHasErrors = false;
      m_currentAp = (IPossibleAttachPoint) m_branchIterator.next();
      }
    }
  
  String getCurrentErrorMessage()
    {
    if(m_apHasErrors)
      {
      return m_apErrorMessage;
      }
    return null;
    }

  boolean currentHasErrors()
    {
    return m_apHasErrors;
    }
  /**
   * The message comes straight from the parent tag, so it is the same for every branch.
   */
  String getGlobalErrorMessage()
    {
    return m_apTag.getBranchesGlobalError();
    }

  /**
   * Publishes the current branch under the tag's id, along with the form field names and values
   * the body needs. hasErrors is a Boolean, and errorMessage is an empty string rather than null
   * when there is no error. Any failure while reading branch values is rethrown as a JspException.
   */
  private void setScriptingVariables()
  throws JspException
  {   
      // markup for a disabled field carrying the host error message
      // (built here but not written out)
      String messagePart = Messages.getMessage("hostMessageError", Locale.getDefault()).format(new Object[0]);
      String error = "\" disabled>" + 
          "<B>" + messagePart + "</B>" +
          "<div \"";
            
            
      try
        {
        pageContext.setAttribute(getId(), m_currentAp);
        pageContext.setAttribute("selectKey", SELECT_KEY);
        pageContext.setAttribute("selectValue", m_currentAp.getSelectValue());
      pageContext.setAttribute("primaryKey", PRIMARY_KEY);
      pageContext.setAttribute("primaryValue", m_currentAp.getPrimaryValue());
        pageContext.setAttribute("viewKey", m_currentAp.getViewFormKey());
        pageContext.setAttribute("hasErrors", m_apHasErrors ? Boolean.TRUE : Boolean.FALSE);
        pageContext.setAttribute("errorMessage", m_apHasErrors ? m_apErrorMessage : "");
        }
    catch(Exception e)
    {
      throw MaeUtils.asJspTagException(pageContext, e,
        "unableToGetItemKeyError_ExMsg");
    }
  }

  /**
   * Runs after each body pass and loops back while branches remain; only after the last branch
   * does it call writeOutBodyContent.
   */
  public int doAfterBody()
  throws JspException
    {
    // execute body as many times as are required, one to write out each attach point
    if(m_branchIterator.hasNext())
      {
      advanceIterator();
      setScriptingVariables();
      return EVAL_BODY_BUFFERED;
      }
    writeOutBodyContent();
    return SKIP_BODY;
    }
  
  public int doEndTag()
  throws JspException
    {
    try
      {
      // On the default-body path, buildMarkup has already appended the end envelope, so it is
      // written here only on the body-evaluating path.
      if(m_useEnvelope && !m_useDefaultBody)
        {
          write(m_configAfterBody);
        }
      
      // Removes from the parent's error map every entry the branches consumed.
      removeErrorEntries();
      }
    finally
      {
      // Runs even when writing fails, so no flag carries over to the next use of this instance.
      clearDown();
      }
    return EVAL_PAGE;
    }

  
  /**
   * Renders every remaining branch with the default body pattern into one string, wrapped in
   * envelopes when called outside the JSP cycle or when the envelope attribute is set. For
   * example, three branches with envelopes give the start envelope, then three formatted bodies
   * each followed by a newline, then the end envelope. Because it calls init itself, it works even
   * when doStartTag never ran.
   */
  public String buildMarkup()
  throws JspException
    {
    init();
    
    // create a big buffer of output HTML
    StringBuffer html = new StringBuffer();

    if (m_notInJsp || m_useEnvelope)
    {
      ItemAttachPointBranchesFormat startEnvelopeFormat = 
        new ItemAttachPointBranchesFormat(m_configBeforeBody, this);
      startEnvelopeFormat.format(ItemAttachPointsTag.DUMMY_OBJECT, html);
    }

    // build the body for each item selector
    ItemAttachPointBranchesFormat format = 
      new ItemAttachPointBranchesFormat(m_defaultBody, this);
    while(m_branchIterator.hasNext())
      {
      advanceIterator();
      format.format(m_currentAp, html);
      html.append('\n');
      }

    if (m_notInJsp || m_useEnvelope)
    {
      // Unlike the start envelope, the end envelope is appended as it is, without being formatted.
      html.append(m_configAfterBody);
    }
    
    // Needed here because a call made outside the JSP cycle never reaches doEndTag.
    removeErrorEntries();
    return html.toString();
    }

  /**
   * Does nothing outside error redirect mode, where no removal list exists.
   */
  private void removeErrorEntries()
    {
    if(m_apTag.isErrorRedirect())
      {
      Map errors = m_apTag.getErrorList();
      int len = m_errorEntriesToRemove.size();
      for(int i = 0; i < len; i++)
        {
        errors.remove(m_errorEntriesToRemove.get(i));
        }
      }
    }
  
  /**
   * Builds the views markup through a new ItemAttachPointViewsTag whose parent is this tag. A tag
   * exception becomes a ResourceException that carries only the original message.
   */
  String buildMarkupForViews()
  throws ResourceException
  {
    ItemAttachPointViewsTag views = new ItemAttachPointViewsTag();
    views.setPageContext(pageContext);
    views.setParent(this);
    try
      {
      return views.buildMarkup();
      }
    catch(JspException exp)
      {
      // rethrow as a resource exception
      throw new ResourceException(exp.getMessage());
      }
  }
  
  /**
   * Formats one pattern against one object with this tag's placeholders, into a new buffer each
   * time.
   */
  public String formatPlaceholder(String str, Object item)
  throws JspException
    {
    ItemAttachPointBranchesFormat format = new ItemAttachPointBranchesFormat(str, this);
    StringBuffer sb = new StringBuffer();
    format.format(item, sb);
    return sb.toString();
    }
  
  /**
   * Only the value default, in any letter case, enables the default body; any other value,
   * including null, turns it off.
   */
  public void setBody(String body)
    {
    m_useDefaultBody = "default".equalsIgnoreCase(body);
    }
  
  /**
   * The envelope follows the same rule: only default, in any case, turns it on.
   */
  public void setEnvelope(String envelope)
    {
    m_useEnvelope = "default".equalsIgnoreCase(envelope);
    }
  
  String getPart(String part)
    {
    return getPart(TAGNAME, part);
    }
  
  int getVerbId()
    {
    return m_apTag.getVerbId();
    }
  
  /**
   * Wraps a branch so that selection, primary flag, view and error message come from the parent's
   * error map, while every other property comes from the wrapped branch. The constructor reads the
   * matching entries and records their keys for later removal.
   */
  private class ErrorAttachPoint implements IPossibleAttachPoint
    {
    private IPossibleAttachPoint m_realAp;
    /**
     * Holds bit flags parsed from the stored value. It stays 0 for hosts and for branches without
     * an entry, which means neither selected nor primary.
     */
    private int m_status = 0;
    private String m_errMsg;
    private ViewData m_view;

    ErrorAttachPoint(IPossibleAttachPoint realAttachPoint)
    throws JspException
      {
      m_realAp = realAttachPoint;
      try
        {
        // Host attach points get no error map lookups, so their message and view stay null.
        if(!m_realAp.isHost())
          {
          String key = "apBranches-" + m_realAp.getItem().getKey();
          ItemDataValidationException idve = (ItemDataValidationException)
            m_apTag.getErrorList().get(key);
          if(idve != null)
            {
            m_errorEntriesToRemove.add(key);
            String statusStr = idve.getOldValue();
            if(statusStr != null)
              {
              // A non-numeric stored value throws here and reaches the caller as a JspException
              // through the catch below.
              m_status = Integer.parseInt(statusStr);
              }
            m_errMsg = idve.getUserMessage();
            }
          String viewKey = VIEW_KEY_PREFIX + m_realAp.getItem().getKey();
          ItemDataValidationException viewExcep = (ItemDataValidationException)
            m_apTag.getErrorList().get(viewKey);
          if(viewExcep != null)
            {
            // If the stored view key is not among the site's views, m_view stays null and getView
            // falls back to the branch's own view.
            m_view = (ViewData) m_views.get(viewExcep.getOldValue());
            m_errorEntriesToRemove.add(viewKey);
            }
          }
        }
      catch(Exception e)
        {
        throw MaeUtils.asJspTagException(pageContext, e, "unableToGetItemKeyError_ExMsg");
        }
      }

    String getErrorMessage()
      {
      return m_errMsg;
      }
    
    public boolean isSelected()
    throws ResourceException, AuthorizationException
      {
      // Reads only the stored flags and ignores the wrapped branch, so a branch with no stored
      // entry reports as not selected.
      return (m_status & ItemAttachPointsTag.AP_SELECTED) != 0;
      }


    public boolean isPrimary()
    throws ResourceException, AuthorizationException
      {
      return (m_status & ItemAttachPointsTag.AP_PRIMARY) != 0;
      }

    public ViewData getView()
    throws ResourceException, AuthorizationException
      {
      return m_view != null ? m_view : m_realAp.getView();
      }

    public boolean isHost()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.isHost();
      }

    public IItem getItem()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.getItem();
      }

    public IHost getHost()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.getHost();
      }

    public boolean isMandatory()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.isMandatory();
      }

    public boolean canBePrimary()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.canBePrimary();
      }

    public String getName()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.getName();
      }

    public String getPath()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.getPath();
      }

    public String getUrl()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.getUrl();
      }

    public int getLevel()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.getLevel();
      }

    public boolean isViewSelectable()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.isViewSelectable();
      }

    public String getPrimaryValue()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.getPrimaryValue();
      }

    public String getSelectValue()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.getSelectValue();
      }

    public String getViewFormKey()
    throws ResourceException, AuthorizationException
      {
      return m_realAp.getViewFormKey();
      }
    
    }
  }
