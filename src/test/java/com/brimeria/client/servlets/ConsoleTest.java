/*
 * Checks console login, logout, session handling, dispatch to item, type and host pages, and the
 * view access rules over HTTP through TestSite. It also provides the helpers that
 * ConsoleActionTest imports: the message bundle TEXT, text for formatted messages and loggedIn for
 * a ready session. Since the posted login stops at the licence check, loggedIn fills in the
 * session attributes a passed login would set. Requests carrying its cookie then run as that user.
 */
package com.brimeria.client.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.Mediasurface;
import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import com.brimeria.client.cmc.ColumnBitSet;
import com.brimeria.datatypes.SecurityContextHandle;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.servlet.http.HttpSession;
import org.junit.Test;

public class ConsoleTest {
    /**
     * Expected page texts are read from this bundle rather than written as literals, so the
     * assertions follow the console's wording.
     */
    static final ResourceBundle TEXT = ResourceBundle.getBundle("com.brimeria.client.servlets.CMCMessages");

    /** The console message key with its arguments filled in. */
    static String text(String key, Object... args) {
        // MessageFormat fills {0}, {1} and so on in order; text("searchFail", "2") yields the
        // searchFail pattern with 2 in its first slot, and numbers such as 1 are formatted first.
        return MessageFormat.format(TEXT.getString(key), args);
    }

    /** A session as a passed console login sets it up (the licence refuses the login itself); its cookie. */
    static String[] loggedIn(String user) throws Exception {
        // A GET to /cmc makes the server start a session, and its cookie is the handle to that
        // server-side session.
        String cookie = TestSite.cookie(TestSite.get("/cmc"));
        HttpSession session = TestSite.session(cookie);
        Mediasurface ms = TestSite.ms();
        // Any user passed here must have the password secret.
        SecurityContextHandle ctx = ms.secureLogin(user, "secret");
        // Admin mode is switched on for the login context before it is stored in the session.
        ms.setAdminMode(ctx, true);
        session.setAttribute("ctx", ctx);
        session.setAttribute("com.brimeria.cmc.login", new Date());
        // Whether the user holds right 1 is stored as the admin-user flag.
        session.setAttribute("com.brimeria.cmc.adminuser", ms.getUser(ctx).hasRights(1));
        session.setAttribute("com.brimeria.cmc.userpreferences", ms.getUser(ctx).getUserData());
        // The first available site becomes the current one; sitechooser with a siteindex switches
        // away from it.
        session.setAttribute("com.brimeria.cmc.site", ms.getAvailableSites(ctx)[0]);
        // An empty access map and a fresh column set, so each login starts from the default
        // columns.
        session.setAttribute("com.brimeria.cmc.accessmap", new HashMap<Object, Object>());
        session.setAttribute("com.brimeria.cmc.columns", new ColumnBitSet(TEXT));
        // A header name and value, so the array can be passed straight to TestSite.get as its
        // header varargs.
        return new String[] {"Cookie", cookie};
    }

    @Test
    public void loginStopsAtTheLicenceCheckBeforeLookingAtTheCredentials() throws Exception {
        Response form = TestSite.get("/cmc");
        assertEquals(200, form.status);
        assertTrue(form.body, form.body.contains("name=\"cmcaction\" value=\"verifylogin\""));

        // The licence refuses even valid credentials, on a 200 page rather than an error status.
        Response login = TestSite.postForm("/cmc", null, "cmcaction=verifylogin&username=editor&password=secret");
        assertEquals(200, login.status);
        assertTrue(login.body, login.body.contains(TEXT.getString("invalidLicense")));
        // blank credentials would get enterUserAndPass, but the licence check comes first
        Response blank = TestSite.postForm("/cmc", null, "cmcaction=verifylogin&username=&password=");
        assertTrue(blank.body, blank.body.contains(TEXT.getString("invalidLicense")));
        assertFalse(blank.body.contains(TEXT.getString("enterUserAndPass")));
    }

    @Test
    public void withoutASessionTheConsoleShowsTheLogoutPage() throws Exception {
        // With no session the item view shows the logout page, still with status 200.
        Response response = TestSite.get("/cmc/$1/$11?view=ms-view");
        assertEquals(200, response.status);
        assertTrue(response.body, response.body.contains("<body class=\"logout\">"));
        // A login cookie is a token that the server gave out; one holding a name and password is no login.
        Response named = TestSite.get("/cmc/$1/$11?view=ms-view", "Cookie", "CMCLoginCookie=editor:secret");
        assertTrue(named.body, named.body.contains("<body class=\"logout\">"));
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheLoginPage() throws Exception {
        String[] cookie = loggedIn("editor");
        assertTrue(TestSite.get("/cmc/$1/$11?view=ms-view", cookie).body.contains("First story"));

        Response logout = TestSite.postForm("/cmc", cookie[1], "cmcaction=logout");
        assertTrue(logout.body, logout.body.contains("<body class=\"login\">"));
        // After logout the same cookie no longer opens a session.
        Response after = TestSite.get("/cmc/$1/$11?view=ms-view", cookie);
        assertTrue(after.body, after.body.contains("<body class=\"logout\">"));
    }

    @Test
    public void branchDispatchersForwardToTheirPagesWithTheContextItem() throws Exception {
        String[] cookie = loggedIn("writer");
        // Item, type and host paths each reach their own page, and the item page also names its
        // type, Article.
        Response item = TestSite.get("/cmc/$1/$11?view=ms-view", cookie);
        assertEquals(200, item.status);
        assertTrue(item.body, item.body.contains("<h1>First story</h1>"));
        assertTrue(item.body.contains("Type: Article"));

        Response type = TestSite.get("/cmc/types/$1?view=ms-view", cookie);
        assertTrue(type.body, type.body.contains("<h1>Type Article</h1>"));

        Response host = TestSite.get("/cmc/hosts/$1?view=ms-view", cookie);
        assertTrue(host.body, host.body.contains("<h1>Host localhost:8080</h1>"));

        Response entry = TestSite.get("/cmc?view=ms-browse", cookie);
        assertTrue(entry.body, entry.body.contains("<h1>Console: News</h1>"));
    }

    @Test
    public void viewsThatTypeAccessOrBranchRulesForbidGoToTheStatusPage() throws Exception {
        String[] writer = loggedIn("writer");
        // The writer is refused ms-properties by the type access rules and ms-edit by the News
        // branch rules; the editor gets through.
        Response type = TestSite.get("/cmc/$1/$11?view=ms-properties", writer);
        assertTrue(type.body, type.body.contains("<body class=\"status\">"));
        assertTrue(type.body.contains("You do not have access to the ms-properties view of Article items."));

        Response branch = TestSite.get("/cmc/$1/$11?view=ms-edit", writer);
        assertTrue(branch.body, branch.body.contains("You do not have access to the ms-edit view in the branch News."));

        String[] editor = loggedIn("editor");
        Response allowed = TestSite.get("/cmc/$1/$11?view=ms-properties", editor);
        assertFalse(allowed.body, allowed.body.contains("<body class=\"status\">"));
    }
}
