package com.brimeria.client.taglib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Base class which implementations of the HttpServletRequest wishing to decorate
 * particular tasks can subclass. Apart from overriding the functionality on selected
 * aspects the methods will be mapped to the wrapped request as HttpServletRequest.
 */
public abstract class HttpRequestWrapper implements HttpServletRequest
{
  //-----------------------------------------------------------------------------//
  //                              Constructor
  //-----------------------------------------------------------------------------//

  /**
   * Construct with a base request to pass functionality directly to.
   */
  public HttpRequestWrapper(HttpServletRequest baseRequest)
  {
    // A null base request makes every inherited method throw NullPointerException. Subclasses
    // override only the calls they decorate; every other call goes straight to this request
    // unchanged.
    m_baseRequest = baseRequest;
  }


  //-----------------------------------------------------------------------------//
  //                             ServletRequest Java methods
  //-----------------------------------------------------------------------------//

  /**
   * See javax.servlet.ServletRequest.getAttribute
   */
  public Object getAttribute(String name)
  {
    return m_baseRequest.getAttribute(name);
  }

  /**
   * see javax.servlet.ServletRequest.getAttributeNames
   */
  public Enumeration getAttributeNames()
  {
    return m_baseRequest.getAttributeNames();
  }

  /**
   * Get the character encoding set in the request.
   */
  public String getCharacterEncoding()
  {
    return m_baseRequest.getCharacterEncoding();
  }

  /**
   * Set the encoding on the request.
   */
  public void setCharacterEncoding(String enc) throws UnsupportedEncodingException
  {
    // This changes decoding on the base request, and only has effect if called before parameters
    // or the body are read.
    m_baseRequest.setCharacterEncoding( enc );
  }

  /**
   * Get the content length of the request.
   */
  public int getContentLength()
  {
    return m_baseRequest.getContentLength();
  }

  /**
   * Get the content-type.
   */
  public String getContentType()
  {
    return m_baseRequest.getContentType();
  }

  /**
   * Get the input stream for the request as a ServletInputStream.
   */
  public ServletInputStream getInputStream() throws IOException
  {
    // This stream and getReader both come from the base request, which allows only one of them to
    // be used per request. An override of either must keep that rule.
    return m_baseRequest.getInputStream();
  }

  /**
   * Get the input protocol as a string.
   */
  public String getProtocol()
  {
    return m_baseRequest.getProtocol();
  }

  /**
   * Get the scheme as a string.
   */
  public String getScheme()
  {
    return m_baseRequest.getScheme();
  }

  /**
   * Get the server name the request is directed toward.
   */
  public String getServerName()
  {
    return m_baseRequest.getServerName();
  }

  /**
   * Get the port to which the request is directed as an integer.
   */
  public int getServerPort()
  {
    return m_baseRequest.getServerPort();
  }

  /**
   * Get the request as a reader.
   */
  public BufferedReader getReader() throws IOException
  {
    return m_baseRequest.getReader();
  }

  /**
   * Get the string representation of the requesters IP.
   */
  public String getRemoteAddr()
  {
    return m_baseRequest.getRemoteAddr();
  }

  /**
   * Get the remote host name if present.
   */
  public String getRemoteHost()
  {
    return m_baseRequest.getRemoteHost();
  }

  /**
   * set an attribute on the request, which may be returned later by getAttribute
   */
  public void setAttribute(String name, Object value)
  {
    // Attributes live on the base request, so they can be seen through it and through any other
    // wrapper around it.
    m_baseRequest.setAttribute( name, value );
  }

  /**
   * remove a set attribute from the request.
   */
  public void removeAttribute(String name)
  {
    m_baseRequest.removeAttribute( name );
  }

  /**
   * Get the local set in the request if there is one.
   */
  public Locale getLocale()
  {
    return m_baseRequest.getLocale();
  }

  /**
   * Get all the locales accepted by the requestee for content negotiation.
   */
  public Enumeration getLocales()
  {
    return m_baseRequest.getLocales();
  }

  /**
   * Is the request connection secure? - e.g. SSL or SHTTP
   */
  public boolean isSecure()
  {
    return m_baseRequest.isSecure();
  }

  /**
   * Get a RequestDispatcher for the given path.
   */
  public RequestDispatcher getRequestDispatcher(String path)
  {
    return m_baseRequest.getRequestDispatcher( path );
  }


  /**
   * Convert a virtual path(thru the web server) to one understandable by the os.
   */
  public String getRealPath(String path)
  {
    // Deprecated in the Servlet API but still declared by the interface, so it has to be
    // delegated.
    return m_baseRequest.getRealPath( path );
  }



  //-----------------------------------------------------------------------------//
  //                           HttpServletRequest Java methods
  //-----------------------------------------------------------------------------//

  /**
   * Get the authentication type in used with the request.
   */
  public String getAuthType()
  {
    return m_baseRequest.getAuthType();
  }


  /**
   * get all the cookies relevant to the request.
   */
  public Cookie[] getCookies()
  {
    // May return null rather than an empty array when the request carries no cookies.
    return m_baseRequest.getCookies();
  }

  /**
   * Get the date from date-orientated header, such as an expiry date.
   */
  public long getDateHeader(String name)
  {
    // Returns -1 when the header is absent, and throws IllegalArgumentException when the value
    // cannot be parsed as a date.
    return m_baseRequest.getDateHeader( name );
  }

  /**
   * Get the specified header or null if it is not present.
   */
  public String getHeader(String name)
  {
    return m_baseRequest.getHeader( name );
  }

  /**
   * Get a enumeration of the specified named header values.
   */
  public Enumeration getHeaders(String name)
  {
    return m_baseRequest.getHeaders( name );
  }

  /**
   * Get a enumeration of all the headers present in the request.
   */
  public Enumeration getHeaderNames()
  {
    return m_baseRequest.getHeaderNames();
  }


  /**
   * Get the integer value of an interger based header.
   */
  public int getIntHeader(String name)
  {
    // Returns -1 when the header is absent, and throws NumberFormatException when the value is not
    // an integer.
    return m_baseRequest.getIntHeader( name );
  }

  /**
   * Get the http method being used GET, POST etc as a string.
   */
  public String getMethod()
  {
    return m_baseRequest.getMethod();
  }


  /**
   * Get a map of the parameters in the request.
   */
  public Map getParameterMap()
  {
    return m_baseRequest.getParameterMap();
  }

    /**
   * Get a parameter from the request.
   */
  public String getParameter(String name)
  {
    // Overriding only this method leaves getParameterMap, getParameterNames and getParameterValues
    // still reporting the base request's values. A decorator that changes parameters has to
    // override all four to stay consistent.
    return m_baseRequest.getParameter( name );
  }

  /**
   * get a enumeration of the parameter names in the request.
   */
  public Enumeration getParameterNames()
  {
    return m_baseRequest.getParameterNames();
  }

  /**
   * Get the parameter values provided.
   */
  public String[] getParameterValues(String name)
  {
    return m_baseRequest.getParameterValues( name );
  }

  /**
   * Additional processing path information.
   */
  public String getPathInfo()
  {
    return m_baseRequest.getPathInfo();
  }

  /**
   * Get the additional path information in real path format.
   */
  public String getPathTranslated()
  {
    return m_baseRequest.getPathTranslated();
  }

  /**
   * Get the context path for the request.
   */
  public String getContextPath()
  {
    return m_baseRequest.getContextPath();
  }

  /**
   * Get the query string.
   */
  public String getQueryString()
  {
    return m_baseRequest.getQueryString();
  }

  /**
   * Get the remote user name.
   */
  public String getRemoteUser()
  {
    return m_baseRequest.getRemoteUser();
  }

  /**
   * Is the user in the given role.
   */
  public boolean isUserInRole(String role)
  {
    return m_baseRequest.isUserInRole( role );
  }

  /**
   * Get a principal object for the requesting user.
   */
  public Principal getUserPrincipal()
  {
    return m_baseRequest.getUserPrincipal();
  }

  /**
   * Get the requested session id if present.
   */
  public String getRequestedSessionId()
  {
    return m_baseRequest.getRequestedSessionId();
  }

  /**
   * Get the request path as a string.
   */
  public String getRequestURI()
  {
    return m_baseRequest.getRequestURI();
  }

  /**
   * Get the full request URL as a StringBuffer object.
   */
  public StringBuffer getRequestURL()
  {
    // Callers may append to the returned buffer to build a new URL.
    return m_baseRequest.getRequestURL();
  }

  /**
   * Get the part of the request using the servlet as a string.
   */
  public String getServletPath()
  {
    return m_baseRequest.getServletPath();
  }

  /**
   * Get a http session object for the request.
   */
  public HttpSession getSession(boolean create)
  {
    return m_baseRequest.getSession( create );
  }

  /**
   * Get a http session object for the request.
   */
  public HttpSession getSession()
  {
    // Behaves as getSession(true) and creates a session when none exists. With false, null comes
    // back instead.
    return m_baseRequest.getSession();
  }

  /**
   * Is the session id valid?
   */
  public boolean isRequestedSessionIdValid()
  {
    return m_baseRequest.isRequestedSessionIdValid();
  }

  /**
   * Was the session id from a cookie?
   */
  public boolean isRequestedSessionIdFromCookie()
  {
    return m_baseRequest.isRequestedSessionIdFromCookie();
  }

  /**
   * Was the session id from a url?
   */
  public boolean isRequestedSessionIdFromURL()
  {
    return m_baseRequest.isRequestedSessionIdFromURL();
  }

  /**
   * Was the session id from a url?
   */
  public boolean isRequestedSessionIdFromUrl()
  {
    // Deprecated spelling of isRequestedSessionIdFromURL, still declared by the interface.
    return m_baseRequest.isRequestedSessionIdFromUrl();
  }

  //-----------------------------------------------------------------------------//
  //                              Private member variables
  //-----------------------------------------------------------------------------//

  private HttpServletRequest  m_baseRequest;    //!< The request to which functionality will be delegated
}
