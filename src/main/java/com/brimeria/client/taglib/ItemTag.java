/*
 * Runs a JSP tag that adds, edits or displays one repository item across several requests, keeping
 * the item in the session under the tag's id between pages. doStartTag sorts each request into a
 * first page, a submit or a cancel. On a first page setCurrentItem locks or creates the item, and
 * later pages reload it from the session. A submit stores field values through savePreviousValues.
 * On a commit page it then rejects a sibling with the same simple name before saving changes and
 * redirecting to the target. A cancel abandons changes, and multipart posts are parsed first so
 * uploaded files reach an ItemBinaryTag colleague.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IEditable;
import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.client.ISite;
import com.brimeria.client.IType;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Acts as mediator for its colleague tags: setUpColleague points each colleague back at this tag,
 * and getEditableTarget hands them the current item to change.
 */
public class ItemTag extends com.brimeria.client.taglib.TagMediatorImpl implements IItemTagMediator
{
  /**
   * Value of the body and envelope attributes that selects configured markup instead of the page's
   * own; setBody and setEnvelope compare it ignoring case.
   */
  public static final String      ITEM_EDIT_USING_CONFIGURATION = "default";

  public static final String      TAGNAME                       = "item";
  /**
   * Part names passed to getPart for the text written after a cancel with no cancel page, and
   * after reaching a commit page that uses the default body.
   */
  public static final String      CONFIG_CANCEL_TEXT            = "workCancelled";
  public static final String      CONFIG_SAVE_TEXT              = "workSaved";

  /**
   * Session key for the map of field validation failures; every first page replaces it with a
   * fresh empty HashMap.
   */
  public static final String      ITEM_FIELDS_ERROR_COLLECTION  = "ItemDataValidationFailures";

  /**
   * Message used when a commit fails with an exception whose text contains SIMPLE_NAME_VIOLATION.
   */
  private static final String    duplicateSimpleName             
        = "Simple name already in use. Please choose another.";

  /**
   * Returned by getFormEncoding for item types that are not binary; binary types get the multipart
   * encoding so files can be uploaded.
   */
  private static final String DEFAULT_ENCODING                  = "application/x-www-form-urlencoded";
  private static final String MULTIPART_ENCODING                = "multipart/form-data";
  
  /**
   * Request parameter names whose mere presence, whatever their value, marks a submit or a cancel;
   * setScriptingVariables also exposes them to the page.
   */
  static final String             SUBMIT_KEY                   = "itemTagSubmit";
  static final String             CANCEL_KEY                   = "itemTagCancel";
  
  /**
   * Appended to the tag id to form session keys, so item tags with different ids keep separate
   * verbs and cancel pages.
   */
  private static final String     VERB_SUFFIX                   = "_tagVerb";
  private static final String     CANCEL_PAGE_SUFFIX            = "_tagCancelPage";

  private String                  m_name                        = null;
  private String                  m_typeKey                     = null;
  private String                  m_type                        = null;
  private String                  m_site                        = null;
  private String                  m_overrideConfigFile          = null;
  private String                  m_failPage                    = null;

  /**
   * True when the body attribute is "default", so configured markup is written instead of relying
   * only on the page body.
   */
  private boolean                 m_useDefault                  = false;
  private boolean                 m_useEnvelope                 = false;
  /**
   * Set from the save attribute; isCommitPage returns it, and a true value makes a submit run the
   * duplicate check and commit.
   */
  private boolean                 m_save                        = false;

  /**
   * Zero means the session timeout is left unchanged.
   */
  private int                     m_sessionTimeout              = 0;
  
  private IItem                   m_currentItem                 = null;

  private String                  m_myUrl                       = null;
  /**
   * Set after a redirect or an aborted submit so that doEndTag returns SKIP_PAGE and nothing more
   * is rendered.
   */
  private boolean                 m_skipPage                    = false;
  /**
   * Set for in-situ editing requests so that a first page does not abandon the item already held
   * in the session.
   */
  private boolean                 m_skipRollback                = false;

  public void setOverrideConfigFile(String v)
  {
    m_overrideConfigFile = v;
  }
  
  public String getOverrideConfigFile()
  {
    return m_overrideConfigFile;
  }

  public String getBody()
  {
    if (m_useDefault)
    {
      return ITEM_EDIT_USING_CONFIGURATION;
    }
    else
    {
      return "custom";
    }
  }

  String getTagname()
  {
    return TAGNAME;
  }
  
  /**
   * Any value other than "default", ignoring case, selects a custom body; a null value throws
   * NullPointerException.
   */
  public void setBody(String v)
  {
    if (v.equalsIgnoreCase(ITEM_EDIT_USING_CONFIGURATION))
    {
      m_useDefault = true;
    }
    else
    {
      m_useDefault = false;
    }
  }

  public String getEnvelope()
  {
    if (m_useEnvelope)
    {
      return ITEM_EDIT_USING_CONFIGURATION;
    }
    else
    {
      return "custom";
    }
  }

  public void setEnvelope(String v)
  {
    if (v.equalsIgnoreCase(ITEM_EDIT_USING_CONFIGURATION))
    {
      m_useEnvelope = true;
    }
    else
    {
      m_useEnvelope = false;
    }
  }

  public String getName()
  {
    return m_name;
  }

  public void setName(String v)
  {
    m_name = v;
  }

  public String getType()
  {
    return m_type;
  }

  public void setType(String v)
  {
    m_type = v;
  }

  public String getTypeKey()
  {
    return m_typeKey;
  }

  public void setTypeKey(String v)
  {
    m_typeKey = v;
  }

  public String getSite()
  {
    return m_site;
  }

  public void setSite(String v)
  {
    m_site = v;
  }

  /**
   * The parsed result makes isCommitPage true, which checkAttributes forbids for the display verb.
   */
  public void setSave(String v) throws JspException
  {
    m_save = MaeUtils.jspBooleanValueOf(v, pageContext, "save");
  }
  
  boolean isCommitPage()
  {
    return m_save;
  }

  public void setSessionTimeout(Integer v)
  {
    // A null value becomes zero, which retrieveAndSetSessionValues treats as leaving the session
    // timeout alone.
    m_sessionTimeout = (v == null ? 0 : v.intValue() );
  }
  
  public Integer getSessionTimeout()
  {
    return new Integer(m_sessionTimeout);
  }
  
  public IItem getItem()
  {
    return m_currentItem;
  }

  public void doInitBody() throws JspException
  {
    super.doInitBody();
  }

  /**
   * Resets the per-request skip flags, decides whether this is a first page, validates attributes,
   * loads the item and restores session values, then takes one of three paths: submit, cancel on a
   * POST, or normal rendering.
   */
  public int doStartTag() throws JspException
  {
    int result = EVAL_BODY_BUFFERED;

    m_skipPage = false;
    m_skipRollback = false;
    boolean firstPage = false;
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    
        // Either a header or a parameter with this name turns on in-situ editing, whatever its
        // value.
        if( request.getHeader("ms-in-situ-editing") != null ||
            request.getParameter("ms-in-situ-editing") != null )
        {
          m_skipRollback = true;
        }


    // Only a POST honours cancel; a GET carrying the cancel key falls through to normal rendering.
    boolean postRequest = request.getMethod().equals( "POST" );

    boolean multipartRequest = request.getContentType() != null && request.getContentType().startsWith( "multipart" );

    // Multipart submit and cancel fields sit inside the body, which getParameter cannot see before
    // parsing, so a multipart post is never treated as a first page; submit is rechecked below
    // against the parsed request.
    if( multipartRequest )
    {
      firstPage = false;
    }
    else
    {
      // For example, a plain GET with no submit or cancel key and no error redirect is a first
      // page, while a request carrying itemTagSubmit reloads the item from the session.
      firstPage = !submitPressed( request ) && !cancelPressed( request ) && !isErrorRedirect();
    }
    
    // Runs before setCurrentItem so that a missing name, type or site fails before any item is
    // locked or created.
    checkAttributes(firstPage);
    
    
    setCurrentItem(firstPage);

    // verb 2 is display only
    if (getVerbId() == ITagMediator.DISPLAY)
    {
      setDisplayOnly(true);
    }
    else
    {
      setDisplayOnly(false);
    }

    // Runs after the item is loaded: a first page records the verb and resets the error map, while
    // later pages restore the verb stored earlier.
    retrieveAndSetSessionValues(firstPage);

    setScriptingVariables();

    if( multipartRequest )
    {
      // The parsed wrapper replaces request, so the submit check and savePreviousValues below read
      // fields from the multipart body.
      request = createMultipartRequest( request );
    }
    
    if( submitPressed( request ) ) 
    {
      // A false result means the submitted values were not accepted.
      if( saveSubmittedData( request ) )
      {
        if (isCommitPage())
        {
          try
          {
            // Scans the item's siblings for another item with the same simple name, the same host
            // and the same parent id, where a parentless item counts its host id as its parent id.
            String simpleName = m_currentItem.getSimpleName();
            IHost host = null;
            try
            {
              // If getHost throws, the site's default host supplies the host id instead.
              host = m_currentItem.getHost();
            }
            catch( Exception e )
            {
              // no host available, so fall back to the site's default host
              ISite site = m_currentItem.getSite();
              host = site.getDefaultHost();
            }
            int hostId = host.getKey().getIntKey();

            IItem parentItem = m_currentItem.getParent();
            Object []dups = null;
            int parentItemId;
            if( parentItem != null )
            {
              // Under a parent the candidates are links whose child items are compared; without
              // one they are the host's unbound items themselves, as the cast below relies on.
              dups = parentItem.getBoundItems( null, false, null, new ItemFilter(), null );
              parentItemId = parentItem.getKey().getIntKey();
            }
            else
            {
              // no parent, so use the Host instead....
              dups = host.getUnBoundItems( null, false, new ItemFilter(), null );
              parentItemId = hostId;
            }
            
            for( int i=0; i<dups.length; i++ )
            {
              IItem it = parentItem != null 
                  ? ((ILink)dups[i]).getChildItem()
                  : (IItem)dups[i];
                    
              
              int itHostId = it.getHost().getKey().getIntKey();
              if( !it.getSimpleName().equals( simpleName ) || itHostId != hostId )
              {
                continue;
              }
              IItem itParent = it.getParent();
              // A parentless candidate uses its own host id, matching parentItemId = hostId above;
              // for example, two top-level items on host 7 both give 7.
              int itParentId = itParent == null ? itHostId: itParent.getKey().getIntKey();
              if( itParentId != parentItemId )
              {
                continue;
              }
              
              // isNew is checked before getKey; an existing item skips only its own entry, so
              // saving it again under an unchanged name passes, while a new item never skips a
              // match.
              if( !m_currentItem.isNew() && it.getKey().equals( m_currentItem.getKey() ) )
              {
                continue;
              }
              
              // The first real duplicate sets the session failure message and redirects to the
              // fail page without committing.
              return doFoundDuplicate();
            }

          }
          catch( IllegalStateException ile )
          {
            // this is impossible... we checked above if it was new before trying to get key
          }
          catch( AuthorizationException ae )
          {
            // An authorization or resource failure during the scan skips the rest of the page with
            // nothing committed.
            m_skipPage = true;
            return SKIP_BODY;
          }
          catch( ResourceException re )
          {
            m_skipPage = true;
            return SKIP_BODY;
          }

          // valid submission of saved item - commit the item....
          commitTargetData();
          // if no target, then return to viewing the item
          result = doCommitAction();
        }
        else // if(save == false) force redisplay
        {
          // the data has been saved, so now redisplay the page, which will now show the latest data...
          result = doNormalBody();
        }
      }
      else // errors saving current data, so need to redisplay
      {
        // Nothing is committed and the rest of the page is skipped.
        m_skipPage = true;
        result = SKIP_BODY;
      }
    }
    else if (cancelPressed(request) && postRequest)
    {
      // Abandons the item's changes and removes it from the session before choosing where to go.
      cancelEdit();
      result = doCancelAction();
    }
    else
    {
      // Display pages keep normal caching; add and edit pages get no-cache headers.
      if (2 != getVerbId())
      {
        setNoCaching();
      }
      result = doNormalBody();
    }

    return result;
  }

  private void setNoCaching()
  {
    ServletResponse sResponse = pageContext.getResponse();
    if (sResponse instanceof HttpServletResponse)
    {
      HttpServletResponse response = (HttpServletResponse) sResponse;
      response.setHeader("Expires", "-1");
      response.setHeader("Pragma", "no-cache");
    }
  }

  private void setScriptingVariables()
  {
    pageContext.setAttribute("submitKey", SUBMIT_KEY);
    pageContext.setAttribute("cancelKey", CANCEL_KEY);    
  }

  boolean submitPressed(HttpServletRequest request)
  {
    return (request.getParameter(SUBMIT_KEY) != null);
  }

  boolean cancelPressed(HttpServletRequest request)
  {
    return (request.getParameter(CANCEL_KEY) != null);

  }



  /**
   * Saves the item through unlockSaveTarget(true), which also drops it from the session. On
   * failure it abandons changes and rethrows as a JspException, using the duplicate simple-name
   * message when the exception text contains SIMPLE_NAME_VIOLATION.
   */
  private void commitTargetData() throws JspException
  {
    try
    {
      unlockSaveTarget(true);
    }
    catch (Exception e)
    {
      // We can only rollback the target once................................
      rollbackTarget();
      if( e.getMessage() != null && e.getMessage().indexOf("SIMPLE_NAME_VIOLATION") >= 0 )
      {
        throw MaeUtils.asJspTagException( pageContext, e, duplicateSimpleName );
      }
      else
      {
        throw MaeUtils.asJspTagException(pageContext, e, "commitTargetError");
      }
    }
  }

  /**
   * Abandons changes through unlockSaveTarget(false); a failure is only wrapped, with no further
   * rollback.
   */
  private void cancelEdit() throws JspException
  {
    try
    {
      unlockSaveTarget(false);
    }
    catch (Exception e)
    {
      throw MaeUtils.asJspTagException(pageContext, e, "commitTargetError");
    }
  }

  /**
   * Returns the result of savePreviousValues. Any exception abandons the item's changes, prints
   * the stack trace and is rethrown as savePreviousDataError.
   */
  private boolean saveSubmittedData(HttpServletRequest request) throws JspException
  {
    boolean result = false;
    try
    {
      result = savePreviousValues(request);
    }
    catch (Exception e)
    {
      // We can only rollback the target once................................
      rollbackTarget();
      e.printStackTrace();
      throw MaeUtils.asJspTagException(pageContext, e, "savePreviousDataError");
    }
    return result;
  }

  /**
   * Returns the request unchanged when ItemBinaryTag.IN_DYNAMO is set. Otherwise it wraps the
   * request in a MultipartFormParser, using the request's character encoding when one is given.
   * BinaryHandler receives each uploaded file, and afterwards the binary colleague names are
   * removed from the registered list.
   */
  private HttpServletRequest createMultipartRequest(HttpServletRequest request) throws JspException
  {
    if( ItemBinaryTag.IN_DYNAMO )
    {
      return request;
    }
    
    // Call retrieveRegisteredTags in order to make sure that the colleagues list is not null
    // prior to iterating through it...
    retrieveRegisteredTags();

    try
    {
      if( request.getCharacterEncoding() != null )
      {
        request = new MultipartFormParser( request, request.getCharacterEncoding() );
      }
      else
      {
        request = new MultipartFormParser( request );
      }

      // Now, go back and process the uploaded files...
      ( (MultipartFormParser) request ).parseRequest( new ItemTag.BinaryHandler( pageContext, request) );
      // and finally remove the Binary Colleague(s) from the stored MediatorTags
      removeBinaryColleagues();
    }
    catch( JspException je )
    {
      // A JspException from a binary handler passes through as it is; any other exception becomes
      // errorParsingRequest_excMsg.
      throw je;
    }
    catch( Exception ioe )
    {
      throw MaeUtils.asJspTagException( pageContext, ioe, "errorParsingRequest_excMsg" );
    }
    return request;
  }
  
  private void retrieveAndSetSessionValues(boolean firstPage)
  {
    HttpSession thisSession = pageContext.getSession();

    if (firstPage)
    {
      thisSession.setAttribute(getId() + VERB_SUFFIX, getVerb());
      HashMap errorCollection = new HashMap();
      thisSession.setAttribute(ITEM_FIELDS_ERROR_COLLECTION, errorCollection);
    }
    else
    {
      // Later pages need the verb stored by an earlier first page with the same tag id; if it is
      // missing, toString is called on null and throws.
      setVerb(thisSession.getAttribute(getId() + VERB_SUFFIX).toString());
    }

    if (getCancelPage() != null)
    {
      // always set the cancel page if it is declared (i.e. on first and subsequent pages)
      thisSession.setAttribute(getId() + CANCEL_PAGE_SUFFIX, getCancelPage());
    }
    else if (firstPage)
    {
      // clear the cancel page as none was specified on first page
      thisSession.removeAttribute(getId() + CANCEL_PAGE_SUFFIX);
    }
    else
    {
      // restore the cancel page stored in the session by an earlier page
      Object cancelPage = thisSession.getAttribute(getId() + CANCEL_PAGE_SUFFIX);
      if (cancelPage != null)
      {
        setCancelPage(cancelPage.toString());
      }
    }

    // The value is in seconds, as setMaxInactiveInterval expects.
    if (m_sessionTimeout != 0)
    {
      thisSession.setMaxInactiveInterval(m_sessionTimeout);
    }
  }

  /**
   * On a commit page it writes the configured save text and skips the body when body is "default",
   * and otherwise just evaluates the body. On other pages it writes the opening envelope, then the
   * default markup from the override file or the tag configuration, and still evaluates the page
   * body after it.
   */
  private int doNormalBody() throws JspException
  {
    if (isCommitPage())
    {
      if (m_useDefault)
      {
        String saveText = this.getPart(TAGNAME, CONFIG_SAVE_TEXT);
        write(formatMarkupForPlaceholders(saveText));
        return SKIP_BODY;
      }
      else
      {
        return EVAL_BODY_BUFFERED;
      }
    }
    else
    {
    if (m_useEnvelope)
    {
      String config_before_body = getStartEnvelope(TAGNAME);
      config_before_body = this.formatMarkupForPlaceholders(config_before_body);
      write(config_before_body);
    }

    if (m_useDefault)
    {
      String defaultBody;
      // The override file is used only when its name is non-null and non-empty.
      if ((m_overrideConfigFile != null) && (m_overrideConfigFile.length() > 0))
      {
        // get the contents of the file and evaluate that body...
        {
          String overrideFileContents;
          try
          {
            overrideFileContents = loadTextFileContents(m_overrideConfigFile);
            defaultBody = formatMarkupForPlaceholders(overrideFileContents);
          }
          catch (IOException e)
          {
            // Changes are abandoned before the error is thrown, so a locked or newly created item
            // is not left with pending edits.
            rollbackTarget();
            throw MaeUtils.createJspTagException(pageContext, "noOverrideConfig_filename_exmessage",
              new String[] { m_overrideConfigFile, e.getMessage() });
          }
        }
      }
      else
      {
        try
        {
          defaultBody = getEvaluatedDefault();
        }
        catch (JspException e)
        {
          rollbackTarget();
          throw e;
        }
      }
      write(defaultBody);
    }

    return EVAL_BODY_BUFFERED;
    }
  }


  /**
   * A blank target, such as null or "  ", redisplays the item through doNormalBody. A non-blank
   * target gets a redirect and the page is skipped.
   */
  private int doCommitAction() throws JspException
  {
    String target = getTarget();
    if ((target != null) && ((target.trim().length() != 0)))
    {
      try
      {
          ServletResponse resp = pageContext.getResponse();
          // redirect to the target page...
          ( (HttpServletResponse) resp ).sendRedirect(target);
      }
      catch (Exception e)
      {
        throw MaeUtils.asJspTagException(
          pageContext,
          e,
          "errorForwarding_excMsg_page",
          new Object[] { target });
      }
      m_skipPage = true;
      return SKIP_BODY;
    }
    else
    {
      return doNormalBody();
    }
  }

  /**
   * Redirects to a non-blank cancel page and skips the rest of the page. With no cancel page it
   * writes the configured cancel text and ignores any failure. The body is skipped in every case.
   */
  private int doCancelAction() throws JspException
  {
    String cancelPage = getCancelPage();
    if ((cancelPage != null) && ((cancelPage.trim().length() != 0)))
    {
      try
      {
        ServletResponse resp = pageContext.getResponse();
        // redirect to the cancel page...
        ( (HttpServletResponse) resp ).sendRedirect(cancelPage);
      }
      catch (Exception e)
      {
        throw MaeUtils.asJspTagException(
          pageContext,
          e,
          "errorForwarding_excMsg_page",
          new Object[] { cancelPage });
      }
      m_skipPage = true;
    }
    else
    {
      try
      {
        String cancelText = this.getPart(TAGNAME, CONFIG_CANCEL_TEXT);
        write(formatMarkupForPlaceholders(cancelText));
      }
      catch (Exception ignored)
      {
      }

    }
    return SKIP_BODY;
  }

  /**
   * A first page obtains the item by verb: edit locks it, add creates it and anything else reads
   * it without a lock. Later pages take it from the session under the tag id, and every path must
   * end with a non-null item.
   */
  private void setCurrentItem(boolean firstPage) throws JspException
  {
    if (firstPage)
    {
      if (!m_skipRollback)
      {
          // Abandons whatever item an earlier visit left in the session under this id before a new
          // one is locked or created.
          rollbackPreviousFromSession(getId());
      }

      // verb 1 edits an existing item, verb 0 adds a new one
      if (getVerbId() == ITagMediator.EDIT)
      {
        try
        {
          // Passing true makes retrieveItemWithLock call edit on the item, which may throw
          // LockException.
          m_currentItem = retrieveItemWithLock(getName(), true);
        }
        catch (Exception e)
        {
          throw MaeUtils.asJspTagException(pageContext, e, "cannotLockItem");
        }
        if (m_currentItem == null)
        {
          throw MaeUtils.createJspTagException(
            pageContext,
            "cannotInitiallyRetrieveEditItem_name",
            getName());
        }
      }
      else if (getVerbId() == ITagMediator.ADD)
      {
        try
        {
          // The tag id is the session key under which the new item is stored.
          m_currentItem = createAndStoreItem(getId(), getType(), getSite(), getTypeKey());
        }
        catch (Exception e)
        {
          throw MaeUtils.asJspTagException(pageContext, e, "cannotCreateItem");
        }
        if (m_currentItem == null)
        {
          throw MaeUtils.createJspTagException(pageContext, "cannotInitiallyCreateItem");
        }
      }
      else
      {
        try
        {
          // The display path finds the item without locking it, but still stores it in the
          // session.
          m_currentItem = retrieveItemWithLock(getName(), false);
        }
        catch (Exception e)
        {
          throw MaeUtils.asJspTagException(pageContext, e, "cannotRetrieveItemInitially");
        }
        if (m_currentItem == null)
        {
          throw MaeUtils.createJspTagException(
            pageContext,
            "cannotInitiallyRetrieveViewItem_name",
            getName());
        }
      }
    }
    else
    {
      try
      {
        m_currentItem = getItemFromSession(getId());
      }
      catch (Exception e)
      {
        throw MaeUtils.asJspTagException(pageContext, e, "cannotRetrieveItem");
      }
    }

    // Only the later-page path can reach this with a null item, when the session no longer holds
    // it.
    if (m_currentItem == null)
    {
      throw MaeUtils.createJspTagException(pageContext, "cannotRetrieveItem_name", getId());
    }

  }

  /**
   * Ends the page at once after a redirect or an aborted submit. The closing envelope is written
   * only when doNormalBody wrote the opening one, that is, when the envelope is on and this is not
   * a commit page.
   */
  public int doEndTag() throws JspException
  {
    if( m_skipPage )
    {
      return SKIP_PAGE;
    }

    if (m_useEnvelope && !isCommitPage() )
    {
      String config_after_body = getEndEnvelope(TAGNAME);
      config_after_body = this.formatMarkupForPlaceholders(config_after_body);
      write(config_after_body);
    }

    return super.doEndTag();
  }

  /**
   * Writes the buffered body once; returning SKIP_BODY stops any further evaluation.
   */
  public int doAfterBody() throws JspException
  {
    writeOutBodyContent();
    return SKIP_BODY;
  }

  public void clearDown()
  {
    super.clearDown();
    m_name = null;
    m_typeKey = null;
    m_type = null;
    m_site = null;
    m_overrideConfigFile = null;
    m_useDefault = false;
    m_useEnvelope = false;
    m_save = false;
    m_sessionTimeout = 0;
    m_currentItem = null;
    m_myUrl = null;
    m_skipPage = false;
  }

  /**
   * On a first page, add needs either a type key or both a type name and a site, and the other
   * verbs need a name. For example, type "article" with a blank site and no type key fails. On
   * every page an envelope needs a target unless the page commits or displays, the verb must be
   * edit, add or display, and display cannot be combined with save.
   */
  private void checkAttributes(boolean firstPage) throws JspException
  {
    int verb = getVerbId();

    if (firstPage)
    {
      if (verb == ITagMediator.ADD)
      {
        if (
          ((m_typeKey == null) || (m_typeKey.trim().length() == 0))
            && (
              (m_type == null) || (m_type.trim().length() == 0) || (m_site == null) || (m_site.trim().length() == 0)))
        {
          throw MaeUtils.createJspTagException(pageContext, "missingAddParameters");
        }
      }
      else
      {
        if ((getName() == null) || (getName().trim().length() == 0))
        {
          throw MaeUtils.createJspTagException(pageContext, "missingNameAttribute");
        }
      }
    }

    if (
      (getTarget() == null || (getTarget().trim().length() == 0))
        && !(isCommitPage())
        && (verb != ITagMediator.DISPLAY)
        && m_useEnvelope)
    {
      throw MaeUtils.createJspTagException(pageContext, "missingTargetAttribute");
    }

    if ((verb != ITagMediator.EDIT) && (verb != ITagMediator.ADD) && (verb != ITagMediator.DISPLAY))
    {
      throw MaeUtils.createJspTagException(
        pageContext,
        "verbNotValidForThisTag_verb_tagname",
        new String[] { getVerb(), TAGNAME });
    }
    else if ((verb == ITagMediator.DISPLAY) && isCommitPage())
    {
      throw MaeUtils.createJspTagException(pageContext, "saveOnDisplayPage");
    }

  }

  /**
   * Loads the tag's default body from configuration, turning an IOException into noDefaultConfig
   * and a null body into nullDefaultBody, then fills its placeholders from the current item.
   */
  private String getEvaluatedDefault() throws JspException
  {
    String defaultbody = null;
    try
    {
      defaultbody = getDefaultBodyForTag(TAGNAME);
    }
    catch (IOException ioError)
    {
      throw MaeUtils.asJspTagException(pageContext, ioError, "noDefaultConfig");
    }
    
    if (defaultbody == null)
    {
      throw MaeUtils.createJspTagException(pageContext, "nullDefaultBody");
    }

    return formatMarkupForPlaceholders(defaultbody);

  }

  private String formatMarkupForPlaceholders(String markup) throws JspException
  {
    // Placeholders are resolved against m_currentItem, so this must run after setCurrentItem.
    return this.processPlaceholders(m_currentItem, new ItemTagFormat(markup, getVerbId(), this));
  }

  /**
   * Finds the attribute in any page context scope, and it must be an IItem. When locking, a
   * session copy with the same key is preferred so edits already held there are kept. The item is
   * then stored in session and page scope; the method returns null if nothing is found.
   */
  private IItem retrieveItemWithLock(String name, boolean lockItem) 
    throws AuthorizationException, ResourceException, LockException
  {
    IItem theItem = null;

    // look up the name across all page context scopes...
    // it has to be an IItem (or subclass thereof)...
    theItem = (IItem) pageContext.findAttribute(name);

    if (theItem != null)
    {
      if (lockItem)
      {
        // Check to see if we already have this item in session. If so, then take that one....

        IItem previousItem = (IItem)pageContext.getAttribute(getId(), PageContext.SESSION_SCOPE);
        if( previousItem != null )
        {
          try
          {
            if( previousItem.getKey().equals( theItem.getKey() ) )
            {
              theItem = previousItem;
            }
          }
          catch (IllegalStateException ise)
            {
              // ignore the illegal state exception... a new item must be used....
            }
          }
        theItem.edit();

      }
      // item is either not locked for edit, or is locked and edittable
      // either way, update session to be on the safe side
      pageContext.setAttribute(getId(), theItem, PageContext.SESSION_SCOPE);
      pageContext.setAttribute(getId(), theItem, PageContext.PAGE_SCOPE);
    }

    return theItem;
  }

  /**
   * Returns the item stored in session scope under the given name, copying it into page scope so
   * the page body can reach it; null if absent.
   */
  private IItem getItemFromSession(String name)
  {
    IItem retValue = null;
    
    IItem item = (IItem) pageContext.getAttribute(name, PageContext.SESSION_SCOPE);
    if (item != null)
    {
      retValue = item;    
      pageContext.setAttribute(name, retValue, PageContext.PAGE_SCOPE);
    }
    return retValue;
  }

  /**
   * Resolves the type either from a numeric key or from a type name and a site name; the site of
   * the new item is then taken from the resolved type. For example, "12" becomes TypeKey(12),
   * while "x12" throws IllegalArgumentException. The created item is stored in session and page
   * scope under the tag id.
   */
  private IItem createAndStoreItem(String name, String type, String site, String typeKeyInt)
    throws AuthorizationException, ResourceException, IllegalArgumentException
  {
    IItem theItem = null;
    IType itemType = null;
    ISite theSite = null;
    TypeKey typeKey = null;
    // The new item's full name comes from the newItemFullName message in the default locale, while
    // error messages use the request's locale.
    String fullName = Messages.getMessage("newItemFullName", Locale.getDefault()).format(null);
    Locale locale = pageContext.getRequest().getLocale();
    SecurityContextHandle secHandle = this.getSecurityContextHandle();
    Mediasurface msInstance = this.getMediasurface();


    
    if ( typeKeyInt != null && typeKeyInt.length() != 0 )
    {
      try
      {
        typeKey = new TypeKey(Integer.parseInt(typeKeyInt));
      }
      catch (NumberFormatException ex)
      {
        throw new IllegalArgumentException(
          Messages.getMessage("cantCreateItem_typeKey", locale).format(
            new String[] { typeKeyInt }));
      }
      itemType = msInstance.getType(secHandle, typeKey);

    }
    else
    {
      // get the itemtype via its name and site
      itemType = getTypeFromName(type, site, msInstance, secHandle);
      if (itemType == null)
      {
        throw new IllegalArgumentException(
          Messages.getMessage("cantCreateItem_site_type", locale).format(
            new String[] { site, type }));
      }
    }

    theSite = itemType.getSite();
    typeKey = itemType.getKey();

    theItem = msInstance.createItem(secHandle, typeKey, fullName, null, theSite);

    if (theItem != null)
    {
      // remember the new item.
      pageContext.setAttribute(name, theItem, PageContext.SESSION_SCOPE);
      pageContext.setAttribute(name, theItem, PageContext.PAGE_SCOPE);
    }

    return theItem;
  }

  /**
   * Saves or abandons the target's changes. The finally block drops the item from the session even
   * when saving throws, and a null target raises noTargetFound.
   */
  void unlockSaveTarget(boolean save)
    throws LockException, AuthorizationException, ResourceException, JspException
  {
    IEditable target = this.getEditableTarget();

    if (target != null)
    {
      try
      {
        if (save)
        {
          target.saveChanges();
        }
        else
        {
          target.abandonChanges();
        }
      }
      finally
      {
        pageContext.removeAttribute(getId(), PageContext.SESSION_SCOPE); // remove the item from the session in *all* cases
      }
    }
    else
    {
      throw MaeUtils.createJspTagException(pageContext, "noTargetFound");
    }
  }

  /**
   * Takes the first site whose name matches exactly and asks it for the named type. If that
   * returns null, later sites with the same name are tried, and the method returns null when
   * nothing matches.
   */
  private IType getTypeFromName(
    String typeName,
    String siteName,
    Mediasurface msInstance,
    SecurityContextHandle secHandle)
    throws AuthorizationException, ResourceException, IllegalArgumentException
  {
    IType result = null;
    ISite[] allSites = msInstance.getAvailableSites(secHandle);
    SiteKey theSite = null;
    IType[] types = null;
    for (int index = 0; index < allSites.length && result == null; index++)
    {
      if (allSites[index].getName().equals(siteName))
      {
        theSite = allSites[index].getKey();
        result = msInstance.getType(secHandle, typeName, theSite);
      }
    }
    return result;
  }

  IEditable getEditableTarget()
  {
    return m_currentItem;
  }

  void setUpColleague(ITagColleague colleague)
  {
    colleague.setMediator(this);
  }

  /**
   * Called by the multipart parser for each uploaded file field. Only the field named "binary" is
   * accepted, and it requires an ItemBinaryTag among the registered colleagues. A fresh
   * ItemBinaryTag, wired to this tag as parent and mediator, then reads the file from the parsed
   * request.
   */
  private class BinaryHandler implements MultipartFormParser.IBinaryHandler
  {
    private PageContext m_pageContext;
    private HttpServletRequest m_request;

    public BinaryHandler( PageContext pageContext, HttpServletRequest request )
    {
      this.m_pageContext = pageContext;
      this.m_request = request;
    }

    public void readBinary( String fieldName ) throws JspException
    {
      if( !"binary".equals( fieldName ) )
      {
        throw MaeUtils.createJspTagException( pageContext, "wrongBinaryKey_key", fieldName );
      }

      ItemBinaryTag binaryTag = null;

      // The colleague list holds class names, so a matching name shows that the page registered a
      // binary tag.
      for( int i=0; i<m_ColleagueList.size(); i++ )
      {
        if( !m_ColleagueList.get( i ).equals( ItemBinaryTag.class.getName() ) )
        {
          continue;
        }
        binaryTag = new ItemBinaryTag();
        binaryTag.setPageContext( m_pageContext );
        binaryTag.setParent( ItemTag.this );
        binaryTag.setMediator( ItemTag.this );
        break;
      }

      if( binaryTag == null )
      {
        throw MaeUtils.createJspTagException( m_pageContext, "fileWithoutBinaryTag" );
      }
      binaryTag.processSubmission( m_request );
    }
  }

  /**
   * Abandons the item's pending changes and ignores any exception, including one raised when no
   * item is loaded.
   */
  private void rollbackTarget()
  {
    try
    {
      m_currentItem.abandonChanges();
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Returns an empty string before an item is loaded, the multipart encoding for binary types and
   * the URL-encoded form type otherwise.
   */
  public String getFormEncoding() throws AuthorizationException, ResourceException
  {
    if (m_currentItem == null)
    {
      return "";
    }

    IType theType = m_currentItem.getType();
    if (theType.isBinary())
    {
      return MULTIPART_ENCODING;
    }
    return DEFAULT_ENCODING;
  }

  /**
   * Removes every ItemBinaryTag name from the colleague list, then passes the trimmed list to
   * storeRegisteredTags.
   */
  private void removeBinaryColleagues()
  {
    Iterator iter = m_ColleagueList.iterator();

    while (iter.hasNext())
    {
      if (iter.next().equals(ItemBinaryTag.class.getName()))
      {
        iter.remove();    // this removes the matching name from the vector list
      }
    }
    this.storeRegisteredTags();
  }
  
  public void setFailPage( String failPage )
  {
    m_failPage = failPage;
  }
  
  public String getFailPage( String failPage )
  {
    return m_failPage;
  }
  
  /**
   * Marks the page as skipped, puts the simple-name message id in the session under failMsgId and
   * redirects to the fail page; a failed redirect becomes doFoundDuplicateError.
   */
  public int doFoundDuplicate() throws JspException
  {
    m_skipPage = true;
    try
    {
      HttpServletResponse resp = (HttpServletResponse) pageContext.getResponse();
      pageContext.getSession().setAttribute("failMsgId", "msg_simplenameUsed");
      resp.sendRedirect( m_failPage );
    }
    catch (Exception e)
    {
      throw MaeUtils.asJspTagException(pageContext, e, "doFoundDuplicateError");
    } 
    return SKIP_BODY;
  }
}
