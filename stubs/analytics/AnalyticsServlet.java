/*
 * Stand-in for the web-analytics server that a host's "wjproxyurl" property names: not the real
 * product. It issues tokens to the one user its init-params name ("user", "password", "catalog")
 * and answers in the JSONP form the controller parses:
 *   GET <url>/getToken?auth=<base64 user:password>&catalog=<catalog>&callback=f  ->  f("<token>");
 *   GET <url>/isTokenValid?token=<token>&callback=f                              ->  f(true); or f(false);
 * A new token replaces the one issued before; wrong credentials get 401.
 */
package analytics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnalyticsServlet extends HttpServlet {
    private String token;

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String call = req.getPathInfo();
        String callback = req.getParameter("callback");
        if (callback == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String answer;
        if ("/getToken".equals(call)) {
            String auth = req.getParameter("auth");
            String credentials;
            try {
                credentials = auth == null ? null : new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = null;
            }
            String expected = getInitParameter("user") + ":" + getInitParameter("password");
            if (!expected.equals(credentials) || !getInitParameter("catalog").equals(req.getParameter("catalog"))) {
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            synchronized (this) {
                token = UUID.randomUUID().toString();
                answer = "\"" + token + "\"";
            }
        } else if ("/isTokenValid".equals(call)) {
            String asked = req.getParameter("token");
            synchronized (this) {
                answer = String.valueOf(asked != null && asked.equals(token));
            }
        } else {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        res.setContentType("application/javascript");
        res.getWriter().write(callback + "(" + answer + ");");
    }
}
