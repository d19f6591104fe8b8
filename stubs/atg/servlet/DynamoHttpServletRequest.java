/* Stand-in for the ATG Dynamo application server's request: not the real product. */
package atg.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DynamoHttpServletRequest extends HttpServletRequestWrapper {
    public DynamoHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    /** A parameter of the query string alone. */
    public String getQueryParameter(String name) {
        String query = getQueryString();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return java.net.URLDecoder.decode(pair.substring(eq + 1));
        }
        return null;
    }

    private atg.servlet.container.WebApplication webApplication;
    private String pathInfo;
    /** The servlet path of the request under this one when the request entered the pipeline. */
    private final String pipelineServletPath = ((HttpServletRequest) getRequest()).getServletPath();

    public atg.servlet.container.WebApplication getWebApplication() {
        return webApplication;
    }

    public void setWebApplication(atg.servlet.container.WebApplication webApplication) {
        this.webApplication = webApplication;
    }

    /**
     * In the pipeline the request is not mapped to a servlet yet: its servlet path is empty and its
     * path info is its path below the servlet that runs the pipeline, or the one set with
     * setPathInfo. Once the container dispatches it to another servlet, the container's paths apply.
     */
    private boolean inPipeline() {
        String servletPath = super.getServletPath();
        return servletPath == null ? pipelineServletPath == null : servletPath.equals(pipelineServletPath);
    }

    public String getServletPath() {
        return inPipeline() ? "" : super.getServletPath();
    }

    public String getPathInfo() {
        return inPipeline() && pathInfo != null ? pathInfo : super.getPathInfo();
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    /** A request parameter as an object: under this stand-in, the plain string value. */
    public Object getObjectParameter(String name) {
        return getParameter(name);
    }
}
