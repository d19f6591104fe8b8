/*
 * Checks how the controller handles a request. Template choice runs in the order TemplateID, then
 * the item's own record, then group, then view. The tests also cover logging in through a Basic
 * header, a Cred or ctx parameter or the session, ending that login with the session, passing
 * static paths on, the trailing-slash redirect, the in-situ flag and start-up settings.
 */
package com.brimeria.client.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.SecurityContextNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import javax.servlet.http.HttpSession;
import org.junit.Test;

public class ControllerRequestTest {
    /**
     * Builds an HTTP Basic Authorization value: Base64 of "user:password" in UTF-8.
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GETs with optional header name/value pairs and requires status 200, naming the path when it
     * fails.
     */
    private static String body(String path, String... headers) throws Exception {
        Response response = TestSite.get(path, headers);
        assertEquals(path, 200, response.status);
        return response.body;
    }

    @Test
    public void templateComesFromTemplateIdThenRecordThenGroupThenView() throws Exception {
        // TemplateID=30 decides the template ahead of everything else.
        assertTrue(body("/news/story2?TemplateID=30").contains("class=\"Feature\""));
        // A TemplateID that is not a number is passed over.
        assertTrue(body("/news/story2?TemplateID=thirty").contains("class=\"Standard\""));
        // story1's Summary view renders Feature while story2's renders Summary, so the item's own
        // choice comes before the view.
        assertTrue(body("/news/story1?view=Summary").contains("class=\"Feature\""));
        assertTrue(body("/news/story2?view=Summary").contains("class=\"Summary\""));
        // group=wide adds wide to the class; narrow adds nothing and leaves Standard.
        assertTrue(body("/news/story2?group=wide").contains("class=\"Standard wide\""));
        assertTrue(body("/news/story2?group=narrow").contains("class=\"Standard\""));
    }

    @Test
    public void basicLoginReadsProtectedItemAndStaysInSession() throws Exception {
        Response login = TestSite.get("/news/members", "Authorization", basic("editor:secret"));
        assertEquals(200, login.status);
        assertTrue(login.body.contains("Only members may read this."));
        // The Basic login is kept in the session, so the cookie alone reads the page again.
        String cookie = TestSite.cookie(login);
        assertTrue(body("/news/members", "Cookie", cookie).contains("Members only"));
        // When the session ends, its login ends on the server too.
        HttpSession session = TestSite.session(cookie);
        SecurityContextHandle ctx = (SecurityContextHandle) session.getAttribute("ctx");
        // Invalidating the session must also log out its security context on the server.
        session.invalidate();
        try {
            TestSite.ms().getUser(ctx);
            fail("the login outlived its session");
        } catch (SecurityContextNotFoundException expected) {
        }

        // A wrong password and a user without access to the item both get 401.
        assertEquals(401, TestSite.get("/news/members", "Authorization", basic("editor:wrong")).status);
        assertEquals(401, TestSite.get("/news/members", "Authorization", basic("visitor:guest")).status);
    }

    @Test
    public void credAndCtxParametersLogIn() throws Exception {
        String cred = Base64.getEncoder().encodeToString("editor:secret".getBytes(StandardCharsets.UTF_8));
        assertTrue(body("/news/members?Cred=" + cred).contains("Members only"));
        // Credentials without a colon cannot be split into user and password, so the request gets
        // 401.
        String noColon = Base64.getEncoder().encodeToString("editorsecret".getBytes(StandardCharsets.UTF_8));
        assertEquals(401, TestSite.get("/news/members?Cred=" + noColon).status);

        // A context handle from a server-side login works as ?ctx, and an unknown value gets 401.
        String ctx = TestSite.ms().secureLogin("editor", "secret").toString();
        assertTrue(body("/news/members?ctx=" + ctx).contains("Members only"));
        assertEquals(401, TestSite.get("/news/members?ctx=nonsense").status);
    }

    @Test
    public void bypassDefaultServletAndTrailingSlash() throws Exception {
        // Paths under /static and robots.txt are passed through; /staticfile.css only shares the
        // leading letters and gets 404.
        assertTrue(body("/static/site.css").contains("font-family"));
        assertTrue(body("/robots.txt").contains("User-agent"));
        assertEquals(404, TestSite.get("/staticfile.css").status);

        // A folder path without a trailing slash redirects to the absolute URL with the slash
        // added.
        Response redirect = TestSite.get("/news");
        assertEquals(302, redirect.status);
        assertEquals("http://localhost:8080/news/", redirect.header("Location"));
        assertTrue(body("/news/").contains("The latest stories."));
    }

    @Test
    public void inSituFlagAndStartSettings() throws Exception {
        // The in-situ flag is accepted as a request parameter or as a request header.
        assertTrue(body("/news/story1?ms-in-situ-editing=true").contains("In-situ editing"));
        assertTrue(body("/news/story1", "ms-in-situ-editing", "true").contains("In-situ editing"));
        assertFalse(body("/news/story1").contains("In-situ editing"));

        // Start-up settings: the default locale is en_GB, and the wysiwyg heading style is set in
        // the servlet context.
        assertEquals(new Locale("en", "GB"), Locale.getDefault());
        assertEquals("Heading", TestSite.context().getAttribute("wysiwyg.style.heading"));
    }
}
