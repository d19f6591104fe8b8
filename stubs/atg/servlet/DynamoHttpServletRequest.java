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

    /** A request parameter as an object: under this stand-in, the plain string value. */
    public Object getObjectParameter(String name) {
        return getParameter(name);
    }
}
