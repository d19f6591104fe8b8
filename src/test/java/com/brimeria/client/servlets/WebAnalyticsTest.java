/*
 * Checks the analytics handshake and the script that the site puts into pages carrying a token.
 * handshake requests a story with view-web-analytics and reads the token from the 302 redirect.
 * analytics calls the analytics endpoints with a JSONP callback, and newToken issues a token
 * directly, which invalidates the one before. The tests show that a valid token is reused, a new
 * one is fetched once it is invalid, a wrong password skips the redirect, and the script appears
 * once in the head with Content-Length counted in bytes.
 */
package com.brimeria.client.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class WebAnalyticsTest {
    private static final String CODE = "var webAnalyticsToken";

    /** The token the handshake redirects to, after checking the redirect's target. */
    private static String handshake() throws Exception {
        Response response = TestSite.get("/news/story1?view-web-analytics=true&view=Summary");
        assertEquals(302, response.status);
        // The token must run to the end of the Location, so any parameter after it makes the match
        // fail.
        Matcher m = Pattern.compile("/news/story1\\?token=([^&]+)$").matcher(response.header("Location"));
        assertTrue(response.header("Location"), m.find());
        return m.group(1);
    }

    private static String analytics(String call) throws Exception {
        // The callback name foo wraps each answer, so replies read as foo(...);.
        return TestSite.get("/analytics/" + call + "&callback=foo").body;
    }

    /** A new token from the stand-in analytics server, which makes the one before invalid. */
    private static String newToken() throws Exception {
        String body = analytics("getToken?auth=YW5hbHlzdDppbnNpZ2h0&catalog=news");
        // Keeps the text between the wrapper's first five characters and its last three.
        return body.substring(5, body.length() - 3);
    }

    @Test
    public void handshakeRedirectsWithAnIssuedTokenAndReusesItWhileValid() throws Exception {
        String token = handshake();
        assertEquals("foo(true);", analytics("isTokenValid?token=" + token));
        // While the token stays valid, the handshake hands back the same one.
        assertEquals(token, handshake());

        // Issuing another token makes the first invalid, so the next handshake gets a third token,
        // distinct from both.
        String other = newToken();
        String fresh = handshake();
        assertNotEquals(token, fresh);
        assertNotEquals(other, fresh);
        assertEquals("foo(true);", analytics("isTokenValid?token=" + fresh));
    }

    @Test
    public void wrongAnalyticsPasswordGivesNoToken() throws Exception {
        // setHostProperty returns the old value, which the finally block puts back so that later
        // tests keep a working password.
        String password = TestSite.setHostProperty("wjpassword", "wrong");
        try {
            newToken();
            // The page is served as it is, with no redirect and no analytics script.
            Response response = TestSite.get("/news/story1?view-web-analytics=true");
            assertEquals(200, response.status);
            assertNull(response.header("Location"));
            assertTrue(response.body, response.body.contains("<title>First story</title>"));
            assertTrue(!response.body.contains(CODE));
        } finally {
            TestSite.setHostProperty("wjpassword", password);
        }
    }

    @Test
    public void pagesRequestedWithATokenHoldTheCodeOnceInTheirHead() throws Exception {
        Response response = TestSite.get("/news/story1?token=abc");
        assertEquals(200, response.status);
        String body = response.body;
        int code = body.indexOf(CODE);
        // The script must sit between head and /head, and the first and last index being equal
        // shows that it appears only once.
        assertTrue(body, code > body.indexOf("<head>") && code < body.indexOf("</head>"));
        assertEquals(code, body.lastIndexOf(CODE));
        assertTrue(body, body.contains("<head><title>First story</title>"));
        assertTrue(body, body.trim().endsWith("</html>"));
    }

    @Test
    public void pagesWithNonAsciiTextArriveWholeWithTheCode() throws Exception {
        Response page = TestSite.get("/news/story2?token=abc");
        assertTrue(page.body, page.body.contains(CODE) && page.body.contains("The market returns on Saturday — with a café.</p>"));
        // The length is counted in bytes: é and — take more than one each.
        assertEquals(String.valueOf(page.bytes.length), page.header("Content-Length"));
        assertTrue(page.body, page.body.trim().endsWith("</html>"));
    }
}
