package com.brimeria.client.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import org.junit.Test;

/** The tags that connect, log in, get items and show them, through the test pages in src/test/webapp. */
public class ItemTagsTest {
    @Test
    public void logsInAndGetsItemsByUrlAndById() throws Exception {
        Response page = TestSite.get("/tags/connect.jsp");
        assertEquals(page.body, 200, page.status);
        // The item by url may only be read by the user that the login tag logged in.
        assertTrue(page.body, page.body.contains("<p class=\"byUrl\">Members only</p>"));
        assertTrue(page.body.contains("<p class=\"byId\">Second story</p>"));
        assertTrue(page.body.contains("<p class=\"ctx\">true</p>"));
    }

    @Test
    public void showsItemsInDefaultAndCustomBodies() throws Exception {
        Response page = TestSite.get("/tags/show.jsp");
        assertEquals(page.body, 200, page.status);
        String body = page.body;
        // First item: default bodies inside a default envelope.
        assertTrue(body, body.contains("<div class=\"itemEnvelope\">\n<div class=\"metadata\"><dl class=\"metadata\">"
            + "<dt>Full name</dt><dd><span class=\"fullName\">First story</span></dd>"
            + "<dt>Simple name</dt><dd><span class=\"simpleName\">story1</span></dd>"
            + "<dt>Comment</dt><dd><span class=\"comment\">Opening of the new bridge</span></dd>"
            + "<dt>Threadable</dt><dd><span class=\"threadable\">Yes</span></dd>"
            + "<dt>Collection</dt><dd><span class=\"collection\">Public</span></dd>"
            + "<dt>Locale</dt><dd><span class=\"locale\">English</span></dd></dl></div>"));
        assertTrue(body.contains("<span class=\"year\">2026</span>"));
        assertTrue(body.contains("<ul class=\"history\"><li>1.0 editor 2026-11-01 16:00 First draft</li>"
            + "<li>1.1 editor 2026-11-02 09:30 Headline corrected</li></ul>\n</div>"));
        // Second item: custom bodies read the scripting variables.
        assertTrue(body.contains("<h2>Second story</h2>\n<p class=\"simpleName\">story2</p>\n"
            + "<p class=\"comment\">Market news</p>\n<p class=\"threadable\">No</p>\n"
            + "<p class=\"collection\">Archive=2</p>\n<p class=\"locale\">French=2</p>"));
        assertTrue(body.contains("<ul><li>1.0 Written</li></ul>"));
        // The item tag's own default body builds its colleagues from the configured classes.
        assertTrue(body.contains("<div class=\"item\"><h2>Second story</h2><div class=\"metadata\">"));
        assertTrue(body.contains("<ul class=\"history\"><li>1.0 editor 2026-10-20 11:15 Written</li></ul></div>"));
    }

    @Test
    public void signOffDateShowsOnlyWhileAStatusAheadTakesOne() throws Exception {
        String body = TestSite.get("/tags/show.jsp").body;
        // The first story is a draft, and Published lies ahead; the published item has nothing ahead.
        assertTrue(body, body.contains("<span class=\"day\">30</span> <span class=\"month\">November</span> <span class=\"year\">2026</span>"));
        assertTrue(body.contains("<p class=\"due\">due</p>\n<p class=\"due\"></p>"));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        assertMistake("noItem", "Give either the url or the itemId of the item to get.");
        assertMistake("noUser", "The user name must not be empty.");
        // A refused login reports the server's own message (the chained exception shows its cause).
        assertMistake("badPassword", "AuthenticationException: Invalid user name or password for editor");
        assertMistake("noName", "The item tag needs a name attribute naming the item to show or edit.");
        assertMistake("outside", "This tag must be placed inside an item tag.");
        // A placeholder that the format has no property for is named in the pattern's error.
        String error = assertThrows(IllegalArgumentException.class, () -> new ItemFormat("{name} {nosuch}")).getMessage();
        assertTrue(error, error.contains("nosuch"));
    }

    private static void assertMistake(String mistake, String message) throws Exception {
        TestSite.assertFails("/tags/mistakes.jsp?case=" + mistake, message);
    }
}
