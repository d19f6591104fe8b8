/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.j2ee.descriptors.web;

/** A servlet mapping of a deployment descriptor. */
public class ServletMappingElem {
    private final String servletName;
    private final String urlPattern;

    public ServletMappingElem(String servletName, String urlPattern) {
        this.servletName = servletName;
        this.urlPattern = urlPattern;
    }

    public String getServletName() {
        return servletName;
    }

    public String getUrlPattern() {
        return urlPattern;
    }
}
