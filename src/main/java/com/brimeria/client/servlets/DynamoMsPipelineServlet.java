/*
 * Acts as a pipeline stage for requests that belong to one configured J2EE application. It runs
 * the rest of the pipeline once through a wrapper that intercepts 404 errors. If a 404 was caught,
 * it puts a controller prefix in front of the path info and runs the pipeline again on the real
 * response. Requests for other applications, and every request before doStartService succeeds,
 * pass straight through once. doStartService checks both property values, trims the prefix and
 * sets the flag that service reads; the inner wrapper hands the 404 flag back to service.
 */
package com.brimeria.client.servlets;

import atg.j2ee.container.WebModuleEnvironment;
import atg.j2ee.descriptors.web.ServletMappingElem;
import atg.j2ee.descriptors.web.WebAppElem;
import atg.naming.NameContext;
import atg.nucleus.ServiceException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.LocaleToCharsetMapper;
import atg.servlet.container.WebApplication;
import atg.servlet.pipeline.PipelineableServletImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Pipeline servlet that lets requests for the configured J2EE application take their
 * natural course through Dynamo first. If that results in a 404, the request is passed
 * on again with the controller servlet path prefix put in front of the path info, so
 * that it reaches the MediaSurface controller servlets. This allows both Dynamo and
 * the MediaSurface controller servlets to be used on the same web site.
 */
public class DynamoMsPipelineServlet extends PipelineableServletImpl
{
  private String m_controllerPathPrefix;
  /**
   * Name a request's web application must report to be rerouted; it is compared with equals, so
   * case matters.
   */
  private String m_j2eeAppName;
  /**
   * True only after doStartService has checked both properties; false while starting or after a
   * failed start, so service then just passes requests on.
   */
  private boolean m_configOk;

  /**
   * @param request the servlet's request DynamoHttpServletRequest
   * @param response the servlet's response DynamoHttpServletResponse
   * @exception ServletException an error occurred processing the servlet request
   * @exception IOException an error occurred reading data from the request or
   * writing data to the response.
   */
  public void service(final DynamoHttpServletRequest request, final DynamoHttpServletResponse response)
    throws IOException, ServletException
  {
    // Stays null when the request has no web application or the lookup throws, and null never
    // equals the configured name, so such requests pass through once.
    String applicationName = null;
    
    if (isLoggingDebug()) logDebug("Received request for " + request.getRequestURI());
 
    //See that we are running for the right J2EE application
    try
    {
      WebApplication webapp = request.getWebApplication();
      if (webapp != null)
      {
        applicationName = webapp.getJ2EEApplicationManager().getApplicationEnvironment().getApplicationName();
      }
    }
    catch (Exception e)
    {
      // A failure to read the name is logged and not rethrown, so the request still goes on down
      // the pipeline.
      if (isLoggingInfo()) logInfo("Error trying to get web application name", e);
    }


    // m_configOk is checked first: it is true only once m_j2eeAppName was found non-empty at
    // start-up, so equals is never called on a null name here.
    if (m_configOk && m_j2eeAppName.equals(applicationName))
    {

      // Wraps the live response so that a 404 from the first pass is recorded instead of reaching
      // the client; all other calls go straight to the live response.
      final ResponseWrapper respWrapper = new ResponseWrapper(response);
      //Let the request take its natural course, so we can determine if this is a page that will
      //be handled by Dynamo.
      passRequest(request,respWrapper);
      
      // Any other error status was already sent by the wrapper, so only a held-back 404 leads to a
      // second pass.
      if (respWrapper.m_404ErrorSent)
      {
        // Not handled by Dynamo, so put the controller servlet prefix in front of the
        // path info and pass the request on again.
        request.setPathInfo(m_controllerPathPrefix + request.getPathInfo());
        // Resets the status on the live response, since the first pass may have set one through
        // the wrapper's setStatus forwarders.
        response.setStatus(HttpServletResponse.SC_OK);
        if (isLoggingDebug()) logDebug("Forwarding to ControllerServlet at " + request.getPathInfo());
        // The second pass uses the unwrapped response, so a 404 this time does reach the client.
        passRequest(request,response);
      }
    }
    else
    {
      passRequest(request, response);
    }
  }

  public void doStartService() throws ServiceException
  {
    // Cleared first so that a start failing either check below leaves service in pass-through
    // mode.
    m_configOk = false;
    final String appName = getJ2eeAppName();
    String servletPrefix = getControllerServletPathPrefix();

    // Blank and whitespace-only values are rejected, but the values are stored untrimmed, so
    // surrounding spaces stay part of the name and prefix.
    if (appName == null || appName.trim().length() == 0)
    {
      throw new ServiceException("The j2eeAppName property must be set");
    }

    if (servletPrefix == null || servletPrefix.trim().length() == 0)
    {
      throw new ServiceException("The controllerServletPathPrefix property must be set");
    }

    //Chop off /* or / from path prefix
    if (servletPrefix.endsWith("/*"))
    {
      setControllerServletPathPrefix(servletPrefix.substring(0, servletPrefix.length() - 2));
    }
    else if (servletPrefix.endsWith("/"))
    {
      setControllerServletPathPrefix(servletPrefix.substring(0, servletPrefix.length() - 1));
    }

    // Set only after both checks and the suffix trimming have passed.
    m_configOk = true;
    if (isLoggingInfo()) 
    {
      logInfo("Started up successfully with J2EE application = '" + getJ2eeAppName()+ "', controller servlet prefix = '" + getControllerServletPathPrefix() +"'");
    }
  }

  public void setControllerServletPathPrefix(final String prefix)
  {
    m_controllerPathPrefix = prefix;
  }

  public String getControllerServletPathPrefix()
  {
    return m_controllerPathPrefix;
  }

  public void setJ2eeAppName(final String name)
  {
    m_j2eeAppName = name;
  }

  public String getJ2eeAppName()
  {
    return m_j2eeAppName;
  }

  /**
   * Logs the request's web application, its names and each servlet mapping from its deployment
   * descriptor; any failure is printed to standard error and not rethrown.
   */
  private void printInfoAnaylsis(final DynamoHttpServletRequest request)
  {
    try
    {
      final WebApplication webapp = request.getWebApplication();

      if (webapp != null)
      {
        logInfo("DynamoMsPipelineServlet got webapp " + webapp);
        logInfo("\tname is " + webapp.getWebApplicationName());
        logInfo("\tApp name is " + webapp.getJ2EEApplicationManager().getApplicationEnvironment().getApplicationName());
        final WebModuleEnvironment appEnviron = webapp.getModuleEnvironment();
        if (appEnviron != null)
        {
          logInfo("DynamoMsPipelineServlet got WebModuleEnvironment " + appEnviron);
          final WebAppElem descriptor = appEnviron.getDeploymentDescriptor();
          if (descriptor != null)
          {
            final ServletMappingElem[] servlets = descriptor.getServletMappings();
            for (int i = 0; i < servlets.length; i++)
            {
              final ServletMappingElem servlet = servlets[i];
              logInfo("Servlet mapping: " + servlet.getServletName() + " -> " + servlet.getUrlPattern());
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void checkJ2EEConfig() throws ServiceException
  {
    // Looks up the configured application's entry under the J2EE container path in Nucleus; a name
    // context has its elements listed, and anything else is logged.
    final Object j2eeAppObj = getNucleus().resolveName("/atg/dynamo/service/j2ee/J2EEContainer/" + getJ2eeAppName(), true);
    if (j2eeAppObj instanceof NameContext)
    {
      ((NameContext) j2eeAppObj).listElements();
    }
    else
    {
      logInfo("j2eeAppObj is " + j2eeAppObj);
    }
  }

  /**
   * Response handed to the first pass: each override below forwards to the wrapped live response
   * except sendError, which holds back 404s so service can retry the request.
   */
  private class ResponseWrapper extends DynamoHttpServletResponse
  {
    private DynamoHttpServletResponse m_baseResponse;
    /**
     * Set by either sendError overload on a 404 and read by service after the first pass; it is
     * never reset, since each request gets a new wrapper.
     */
    private boolean m_404ErrorSent;
    
    private ResponseWrapper(final DynamoHttpServletResponse baseResponse)
    {
      m_baseResponse = baseResponse;
    }

    /**
     *  Records a 404 instead of sending it; any other status is sent
     *  to the client by the wrapped response.
     */
    public void sendError(final int status) throws IOException
    {
      // The 404 is only recorded and nothing is sent, which leaves service free to try the request
      // again under the controller prefix.
      if (status == HttpServletResponse.SC_NOT_FOUND)
      {
        m_404ErrorSent = true;
      }
      else { m_baseResponse.sendError(status); }
    }

    /**
     *  Records a 404 instead of sending it; any other status is sent
     *  with the given message by the wrapped response.
     */
    public void sendError(final int status, final String message) throws IOException
    {
      // Same rule as the one-argument form; the message of a held-back 404 is dropped.
      if (status == HttpServletResponse.SC_NOT_FOUND)
      {
        m_404ErrorSent = true;
      }
      else { m_baseResponse.sendError(status,message); }
    }    
    
    public void addCookie(final Cookie cookie) { m_baseResponse.addCookie(cookie); }
    public void addDateHeader(final String name, final long value) { m_baseResponse.addDateHeader(name, value); }
    public void addHeader(final String name, final String value) { m_baseResponse.addHeader(name, value); }
    public void addIntHeader(final String name, final int value) { m_baseResponse.addIntHeader(name, value); }
    public boolean containsHeader(final String name) { return m_baseResponse.containsHeader(name); }
    public String encodeRedirectURL(final String url) { return m_baseResponse.encodeRedirectURL(url); }
    /**
     * The older spellings go through this wrapper's own methods, so they end at the same delegate
     * calls.
     */
    public String encodeRedirectUrl(final String url) { return encodeRedirectURL(url); }
    public String encodeURL(final String url) { return m_baseResponse.encodeURL(url); }
    public String encodeUrl(final String url) { return encodeURL(url); }
    public void flushBuffer() throws IOException { m_baseResponse.flushBuffer(); }
    public int getBufferSize() { return m_baseResponse.getBufferSize(); }
    public String getCharacterEncoding() { return m_baseResponse.getCharacterEncoding(); }
    public String getContentType() { return m_baseResponse.getContentType(); }
    public boolean getContentTypeSet() { return m_baseResponse.getContentTypeSet(); }
    public Dictionary getHeaders() { return m_baseResponse.getHeaders();  }
    public Enumeration getHeaders(final String name) { return m_baseResponse.getHeaders(name); }
    public Locale getLocale() { return m_baseResponse.getLocale(); }
    public LocaleToCharsetMapper getLocaleToCharsetMapper() { return m_baseResponse.getLocaleToCharsetMapper(); }
    public ServletOutputStream getOutputStream() throws IOException { return m_baseResponse.getOutputStream(); }
    /**
     * Returns the wrapped response's inner response, not this wrapper.
     */
    public HttpServletResponse getResponse() { return m_baseResponse.getResponse(); }
    public int getStatus() { return m_baseResponse.getStatus(); }
    public PrintWriter getWriter() throws IOException { return m_baseResponse.getWriter(); }
    public boolean isCommitted() { return m_baseResponse.isCommitted(); }
    public boolean isResponseComplete() { return m_baseResponse.isResponseComplete(); }
    public boolean isWriterUsed() { return m_baseResponse.isWriterUsed(); }
    /**
     * Resets the live response itself, not only this wrapper.
     */
    public void reset() { m_baseResponse.reset(); }
    public void sendLocalRedirect(final String url, final DynamoHttpServletRequest request) throws IOException
    {
      m_baseResponse.sendLocalRedirect(url,request);
    }
    public void sendRedirect(final String url) throws IOException { m_baseResponse.sendRedirect(url); }
    public void setBufferSize(final int size) { m_baseResponse.setBufferSize(size); }
    public void setContentLength(final int length) { m_baseResponse.setContentLength(length); }
    public void setContentType(final String contentType) { m_baseResponse.setContentType(contentType); }
    public void setContentTypeSet(final boolean contentTypeSet) { m_baseResponse.setContentTypeSet(contentTypeSet); }
    public void setDateHeader(final String name, final long value) { m_baseResponse.setDateHeader(name, value); }
    public void setHeader(final String name, final String value) { m_baseResponse.setHeader(name, value); }
    public void setIntHeader(final String name, final int value) { m_baseResponse.setIntHeader(name, value); }
    public void setLocale(final Locale locale) { m_baseResponse.setLocale(locale); }
    public void setLocaleToCharsetMapper(final LocaleToCharsetMapper mapper)
    {
      m_baseResponse.setLocaleToCharsetMapper(mapper);
    }
    public void setOutputStream(final ServletOutputStream outputStream) { m_baseResponse.setOutputStream(outputStream); }
    public void setRequest(final DynamoHttpServletRequest request) { m_baseResponse.setRequest(request); }
    public void setResponse(final HttpServletResponse response) { m_baseResponse.setResponse(response); }
    /**
     * Status changes reach the live response directly, which is why service sets 200 before the
     * second pass.
     */
    public void setStatus(final int status) { m_baseResponse.setStatus(status); }
    public void setStatus(final int status, final String message) { m_baseResponse.setStatus(status,message); }
    public boolean setStrictOutputAccess(final boolean strictOutputAccess)
    {
      return m_baseResponse.setStrictOutputAccess(strictOutputAccess);
    }   
    public void setWriter(final PrintWriter writer) { m_baseResponse.setWriter(writer); }
  }
}
