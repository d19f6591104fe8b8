/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.j2ee.descriptors.web;

/** A web application's deployment descriptor. */
public class WebAppElem {
    private final ServletMappingElem[] servletMappings;

    public WebAppElem(ServletMappingElem[] servletMappings) {
        this.servletMappings = servletMappings;
    }

    public ServletMappingElem[] getServletMappings() {
        return servletMappings;
    }
}
