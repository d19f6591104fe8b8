package com.brimeria.client.taglib;

import com.brimeria.client.IEditable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * @see ITagMediator for additional details
 */

public abstract class TagMediatorImpl extends DefaultTagConfig implements ITagMediator 
{

  /**
   * Colleague names read by getColleaguesInstance are relative to this package, so a resource
   * entry "Foo" loads com.brimeria.client.taglib.Foo.
   */
  private static final String s_TaglibPackage = "com.brimeria.client.taglib";

  public static final String USER_ERROR_MARKER = "isUserErrorPage";
  public static final String REGISTERED_COLLEAGUE_TAGS = "RegCollTags";	    // taglib colleague tags registered names
  public static final String VALIDATION_ERROR_PARAMETER = "validationfail";
  public static final String ITEM_EDIT_SUBMIT_VALUE_SAVE = "Save";
  public static final String ITEM_EDIT_SUBMIT_VALUE_CANCEL = "Cancel";

  /** Holds the Cancel button value. Default value is Cancel */
  private String m_cancelValue = ITEM_EDIT_SUBMIT_VALUE_CANCEL;
  /** Holds the Save button value. Default value is Save */
  private String m_saveValue = ITEM_EDIT_SUBMIT_VALUE_SAVE;
  /** Stores the registered colleagues in memory (Vector of class names) */
  Vector m_ColleagueList = new Vector();
  /** Stores the number of pages currently in use.
   */
  private int m_currentPage = 0;
  /** Target is used for returning page(s) to the submit page. */
  private String m_target = null;

  /** An integer representing the mode/verb: 0 add, 1 edit, 2 display, 3 search */
  private int m_verb = ITagMediator.EDIT;
  /** Holds the Cancel button page. Default value is null */
  private String m_cancelPage = null;

  /** Register a colleague.  Note all colleagues are ITagColleague so this is why we take an ITagColleague parameter.
   */
  public void registerTag(ITagColleague tag) 
  {
    boolean unique = true; // assume it's not yet in the Vector
    // Colleagues are tracked by fully qualified class name, so two instances of one class are
    // recorded once and first registration order is kept.
    String tagclass = tag.getClass().getName();
    Enumeration en = m_ColleagueList.elements();
    // if it is found then set unique to false
    // by the end of the while loop, unique is true only if string has not been found 
    while (en.hasMoreElements() && unique) 
    {
      String str = (String)(en.nextElement());
      if (tagclass.equals(str)) 
      {
        unique = false;
      }
    }
    if (unique) 
    {
      m_ColleagueList.add(tagclass);
    }
  }

  public HttpSession getSession() {
    return pageContext.getSession();
  }
  /** Instantiates, registers and writes the markup of every colleague listed under the given key.
   * @param theKey The resource key holding the comma separated colleague class names
   * @exception javax.servlet.jsp.JspException
   */
  void doDefault(String theKey) throws JspException 
  {
    ITagColleague[] colleague_tags = getColleaguesInstance(theKey);
    for (int i = 0; i < colleague_tags.length; i++) 
    {
      // Registration comes first so that the class is later reloaded by savePreviousValues from
      // the list stored in the session.
      registerTag(colleague_tags[i]);
      // Mediator, page context and parent are set before buildMarkup, which may read them.
      colleague_tags[i].setMediator(this);
      ((Tag)colleague_tags[i]).setPageContext(pageContext);
      ((Tag)colleague_tags[i]).setParent(this);
      String markup = colleague_tags[i].buildMarkup();
      write(markup);
    }
  }

  ITagColleague[] getColleaguesInstance(String theKey) throws JspException
  {
    String[] tagclass_names = getColeaguesList(theKey);
    ITagColleague[] coleagues = new ITagColleague[tagclass_names.length];
    for (int i = 0; i < tagclass_names.length; i++) 
    {
      try 
      {
        // Any failure here, such as a missing class, no public no-argument constructor or a class
        // that is not an ITagColleague, aborts the whole list.
        Class coleague_tag_class = Class.forName(s_TaglibPackage + "." + tagclass_names[i]);
        coleagues[i] = (ITagColleague)coleague_tag_class.newInstance();
      } 
      catch (Exception ex) 
      {
throw MaeUtils.asJspTagException(pageContext,ex,"colleaguesInstantiationFailed");
      }
    }
    return (coleagues);
  }
  private String[] getColeaguesList(String theKey) 
  {
    String str_tagclasses_list = getString(theKey);
    // Names are split on commas only and not trimmed, so " Foo" is looked up with its space; empty
    // tokens are skipped, so "A,,B" gives two names.
    StringTokenizer st = new StringTokenizer(str_tagclasses_list,",");
    String[] list = new String[st.countTokens()];
    for (int i=0; st.hasMoreTokens(); i++) 
    {
      list[i] = st.nextToken();
    }
    return (list);
  }
  /**
   * setSaveValue - Allows the setting of the Save value for this add form
   * @param saveValue the value required; null or empty resets it to Save
   */
  public void setSaveValue(String saveValue) 
  {
    // Null or empty restores the default; a whitespace-only value is kept as given.
    if (saveValue != null && !saveValue.equals(""))
      m_saveValue = saveValue;
    else
      m_saveValue = ITEM_EDIT_SUBMIT_VALUE_SAVE;
  }
  /**
   * getSaveValue - gets the the Save value of this add form
   */
  public String getSaveValue() 
  {
    return m_saveValue;
  }
  /**
   * setCancelValue - Allows the setting of the Cancel value for this add form
   * @param cancelValue the value required; null or empty resets it to Cancel
   */
  public void setCancelValue(String cancelValue) 
  {
    if (cancelValue != null && !cancelValue.equals("")) 
    {
      m_cancelValue = cancelValue;
    } 
    else 
    {
      m_cancelValue = ITEM_EDIT_SUBMIT_VALUE_CANCEL;
    }
  }
  /**
   * getCancelValue - gets the the Cancel value of this add form
   */
  public String getCancelValue() 
  {
    return m_cancelValue;
  }
  /**
   * setCancelPage - Allows the setting of the Cancel page for this add form
   * @param cancelUrl the page cancel will be forwarded to 
   */
  public void setCancelPage(String cancelUrl) 
  {
    m_cancelPage = cancelUrl;
  }
  /**
   * getCancelPage - gets the the Cancel page value of this add form
   */
  public String getCancelPage() 
  {
    return m_cancelPage;
  }
  public String getTarget() 
  {
    return m_target;
  }
  public void setTarget(String target) 
    throws MalformedURLException 
  {
    m_target = target;
  }
  /** Store the list of registered form field in session for future retrieval by referenced inner field tags. 
   */
  void storeRegisteredTags() 
  {
    // With no colleagues nothing is written, so an earlier session entry under the same key is
    // left in place.
    if (m_ColleagueList != null && m_ColleagueList.size() > 0) 
    {
      // The key is the tag id, an underscore and the marker, e.g. id "form1" gives
      // "form1_RegCollTags"; tags without an id all share "RegCollTags".
      pageContext.setAttribute(getUid() + REGISTERED_COLLEAGUE_TAGS, m_ColleagueList, PageContext.SESSION_SCOPE);
    }
  }
  
  /** Retrieve the list of registered process tags from the session and return the number of registered form fields. 
   */
  int retrieveRegisteredTags() 
  {
    // Replaces the in-memory list with the session copy; a missing entry gives an empty list.
    m_ColleagueList = (Vector)pageContext.getAttribute(getUid() + REGISTERED_COLLEAGUE_TAGS, PageContext.SESSION_SCOPE);
    if (m_ColleagueList == null) 
    {
      m_ColleagueList = new Vector();
    }
    return m_ColleagueList.size();
  }
  public int getVerbId() 
  {
    return m_verb;
  }
  public void setVerb(String verb) 
  {
    // Matching ignores case; any other value, including "edit", selects 1, and a null verb throws
    // NullPointerException.
    if (verb.equalsIgnoreCase("add"))
      m_verb = ITagMediator.ADD;
    else if (verb.equalsIgnoreCase("display"))
      m_verb = ITagMediator.DISPLAY;
    else if (verb.equalsIgnoreCase("search"))
      m_verb = ITagMediator.SEARCH;
    else
      m_verb = ITagMediator.EDIT;
  }
  public String getVerb() 
  {
    if (m_verb == ITagMediator.ADD)
      return "add";
    else if (m_verb == ITagMediator.EDIT)
      return "edit";
    else if (m_verb == ITagMediator.DISPLAY)
      return "display";
    else if (m_verb == ITagMediator.SEARCH)
      return "search";
    // Values outside 0 to 3 read as "edit"; setIntVerb keeps the field inside that range.
    return "edit";
  }
  void setIntVerb(int verb) 
    throws IllegalArgumentException 
  {
    if (verb == ITagMediator.ADD || verb == ITagMediator.EDIT || verb == ITagMediator.DISPLAY || verb == ITagMediator.SEARCH) 
    {
      m_verb = verb;
    } 
    else 
    {
      throw new IllegalArgumentException("Illegal value of " + verb + " specified for the verb integer");
    }
  }
  /** This method is used in conjunction with the submit button to loop through the registered colleagues and save the previous values.
   * On any failure the response is redirected back to the referrer with the validation error parameter.
   * @return boolean if the save was a success
   * @exception java.io.IOException
   * @exception java.lang.IllegalStateException
   * @exception javax.servlet.jsp.JspException
   */
  boolean savePreviousValues(HttpServletRequest request) 
    throws IOException, IllegalStateException, JspException 
  {
    ITagColleague colleague = null;
    boolean totalSuccess = true;
    boolean success = false;
    // Display mode saves nothing and returns true without redirecting.
    if (getVerbId() != ITagMediator.DISPLAY) 
    {
      retrieveRegisteredTags();
      // The list is loaded for search too, but only add and edit process and clear it.
      if ((getVerbId() == ITagMediator.EDIT || getVerbId() == ITagMediator.ADD) && !m_ColleagueList.isEmpty()) 
      {
        Enumeration colleagues = m_ColleagueList.elements();
        // Every colleague is processed even after a failure, so each sees the submission; one
        // false makes the overall result false.
        while (colleagues.hasMoreElements()) 
        {
          try 
          {
            // Stored names are already fully qualified by registerTag, so no package prefix is
            // added here.
            colleague = (ITagColleague)Class.forName((String)colleagues.nextElement()).newInstance();
          } 
          catch (Exception ex)
          {
            throw MaeUtils.asJspTagException(pageContext,ex,"colleaguesInstantiationFailed");
          }
          colleague.setMediator(this);
          ((Tag)colleague).setPageContext(pageContext);
          ((Tag)colleague).setParent(this);
          success = colleague.processSubmission(request);
          if (!success) // look for presence of 1 failure only 
          {
            totalSuccess = false;
          }
        } // while
        // The list and its session copy are dropped after one submission whether or not it
        // succeeded.
        m_ColleagueList.clear();
        pageContext.removeAttribute(getUid() + REGISTERED_COLLEAGUE_TAGS, PageContext.SESSION_SCOPE);
      } 
      // Failure sends the browser back to the submitting page with validationfail=true;
      // sendRedirect commits the response.
      if (!totalSuccess)
      {		
        Map params = new HashMap();
        params.put(VALIDATION_ERROR_PARAMETER, "true");
        ((HttpServletResponse)pageContext.getResponse()).sendRedirect(getReferrerURL(params));
      }
    }
    return (totalSuccess);
  } // savePreviousValues 
  /** Get the referrer url, adding/replacing the given parameters to the request string. 
   * Pass null to leave the url unchanged. */
  public String getReferrerURL(Map params) 
  {
    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
    String callingUrl = request.getHeader("Referer");
    if (callingUrl == null && params != null)
    {
      // Without a Referer the form is taken to come from the page it was posted to.
      callingUrl = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    }
    if (callingUrl != null) 
    {
      // Reducing the header to a path keeps the redirect on this server.
      callingUrl = toServerPath(callingUrl);
      int len = callingUrl.length();
      int paramDivider = callingUrl.indexOf('?');
      if (paramDivider >= 0) 
      {
        String paramString = callingUrl.substring(paramDivider + 1, len);
        // Values parsed from the query are String arrays, which getQueryString expands into
        // repeated parameters.
        Hashtable oldParams = HttpUtils.parseQueryString(paramString);
        if (params == null)
        {
          params = new HashMap();
        }
        // The caller's map is modified, and referrer values overwrite entries of the same name in
        // it; a null params becomes a map only when the referrer has a query.
        params.putAll(oldParams);
        // The old query is cut off and rebuilt from the merged map, so parameter order follows map
        // iteration.
        callingUrl = callingUrl.substring(0, paramDivider);
      }
    }
    if (params != null) 
    {
      callingUrl += getQueryString(params);
    }
    return (callingUrl);
  }
  /** Reduces a url to its path and query, so that it always addresses this server. */
  private static String toServerPath(String url)
  {
    int schemeEnd = url.indexOf("://");
    int query = url.indexOf('?');
    if (schemeEnd >= 0 && (query < 0 || schemeEnd < query))
    {
      int pathStart = url.indexOf('/', schemeEnd + 3);
      if (pathStart < 0 || (query >= 0 && pathStart > query))
      {
        url = "/" + (query >= 0 ? url.substring(query) : "");
      }
      else
      {
        url = url.substring(pathStart);
      }
    }
    // Leading slashes and backslashes collapse to one, so "//host/x" becomes "/host/x" and cannot
    // be read by a browser as another host.
    if (url.startsWith("/") || url.startsWith("\\"))
    {
      int i = 0;
      while (i < url.length() && (url.charAt(i) == '/' || url.charAt(i) == '\\'))
      {
        i++;
      }
      url = "/" + url.substring(i);
    }
    return url;
  }
  private static String encodeQueryPart(String s)
  {
    try
    {
      // UTF-8 is supported on every Java platform, so the catch is not expected to run; spaces
      // encode as "+".
      return URLEncoder.encode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e.getMessage());
    }
  }
  /**
   * Example: {a="1", b=["x","y"]} gives "?a=1&b=x&b=y" in map iteration order; null or empty gives
   * "" without "?". Null values become "null".
   */
  static String getQueryString(Map params) // of String to String, String[]
  {
    if (params != null && params.size() > 0) 
    {
      String sep = "";
      StringBuffer result = new StringBuffer("?");
      Iterator iter = params.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry entry = (Map.Entry)iter.next();
        String key = (String)entry.getKey();
        Object value = entry.getValue();
        if (value instanceof String[]) 
        {
          String[] values = (String[])value;
          for (int i = 0; i < values.length; i++) 
          {
            result.append(sep + encodeQueryPart(key) + "=" + encodeQueryPart(String.valueOf(values[i])));
            sep = "&";
          }
        } 
        else 
        {
          result.append(sep + encodeQueryPart(key) + "=" + encodeQueryPart(String.valueOf(value))); // value just converts to a String.
          sep = "&";
        }
      }
      return (result.toString());
    }
    return (""); // default return if there are no params.
  }
  boolean isErrorRedirect()
  {
    // Any value, even an empty one, marks the request as returning from a failed save.
    return pageContext.getRequest().getParameter(VALIDATION_ERROR_PARAMETER) != null;
  }
  /** Abandons the changes of an editable stored in the session under the given name.
   */
  protected void rollbackPreviousFromSession(String name)
  {
    // Get editable from session.
    Object existing = pageContext.getAttribute(name, PageContext.SESSION_SCOPE);
    // Failures from abandonChanges are ignored and the entry stays in the session.
    if (existing != null && existing instanceof IEditable) 
    {
      try 
      {
        ((IEditable)existing).abandonChanges();
      } 
      catch (Exception ignored) 
      {
      }
    }
  }
  /** Evaluates a sub colleague.  The key is used to decide which class to instantiate.
  *
  */
  public String evaluateColleague(String tagName) throws JspException 
  {
    // Unlike doDefault, this resource value must be a fully qualified class name; missing or empty
    // raises cannotFindTag_name.
    String colleagueClassName = getString(tagName + ".classname");
    ITagColleague colleagueObj = null;
    String result = null;
    pageContext.getRequest().getLocale();
    // Check for no tag.
    if (colleagueClassName!= null && colleagueClassName.length() > 0) 
    {
      try 
      {
        colleagueObj = (ITagColleague)(Class.forName(colleagueClassName)).newInstance();
      } 
      catch (Exception e) 
      {
      throw MaeUtils.asJspTagException(pageContext,e,"exceptionGettingColleague_exname_class_tagname",new String[]{e.getClass().getName(),colleagueClassName,tagName});
      }
      setUpColleague(colleagueObj);
      ((Tag)colleagueObj).setPageContext(pageContext);
      ((Tag)colleagueObj).setParent(this);
      result = colleagueObj.buildMarkup();
    } 
    else 
    {
      throw MaeUtils.createJspTagException(pageContext, "cannotFindTag_name",tagName);
    }
    return (result);
  }
  public void doInitBody() throws JspException
  {
    super.doInitBody();
    // add the page error value to page context for downwards usage.
    pageContext.setAttribute(USER_ERROR_MARKER, isErrorRedirect() ? Boolean.TRUE : Boolean.FALSE);
  }
  public int doEndTag() throws JspException {
    int returnVal = super.doEndTag();
    // Must run before release, which replaces the list with an empty one.
    storeRegisteredTags();
    release();
    return returnVal;
  }
  public void release() 
  {
    super.release();
    m_cancelValue = ITEM_EDIT_SUBMIT_VALUE_CANCEL;
    m_saveValue = ITEM_EDIT_SUBMIT_VALUE_SAVE;
    // A new Vector is made rather than clearing, so the instance already stored in the session
    // keeps its contents.
    m_ColleagueList = new Vector();
    m_currentPage = 0;
    m_target = null;
    m_verb = ITagMediator.EDIT;
    m_cancelPage = null;
  }
  abstract IEditable getEditableTarget();
  private String getUid() 
  {
    // An id "form1" gives "form1_"; no id gives "".
    return getId() == null ? "" : getId() + "_";
  }
  abstract void setUpColleague(ITagColleague colleague);
  abstract String getTagname();
}
