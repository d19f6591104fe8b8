package com.brimeria.client.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import org.junit.Test;

/** Gists, themes and threads, through the test pages in src/test/webapp/tags. */
public class DigestTagsTest {
    @Test
    public void showsGistsAndThemesOnADisplayPage() throws Exception {
        Response page = TestSite.get("/tags/digest.jsp");
        assertEquals(page.body, 200, page.status);
        String body = page.body;
        // The free gist: the searchable field's paragraphs, kept apart.
        assertTrue(body, body.contains("<div class=\"gists\"><p class=\"gist\" title=\"Free Gist \">"
            + "Business owners welcome the new bridge over the river.\n\nTrains will cross it from the spring.</p></div>"));
        // One gist per field: its first paragraph, cut to half of its words.
        assertTrue(body.contains("<p class=\"fieldGist\">summary=Business owners welcome the</p>"));
        assertFalse(body.contains("Closed"));
        // Themes: the index values of the item and of the forum above it, heaviest first, each in its index.
        assertTrue(body.contains("<ul class=\"themes\"><li>Transport (2) in Topic</li><li>Business (1) in Topic</li>"
            + "<li>South (1) in Region</li></ul>"));
        // In field scope only the values that a field mentions.
        assertTrue(body.contains("<p class=\"fieldTheme\">Business in summary</p>"));
        assertFalse(body.contains("Transport in"));
    }

    @Test
    public void aReusedThemesTagStillShowsFullThemes() throws Exception {
        // The container reuses tag handlers: the second page is drawn by handlers already used once.
        TestSite.get("/tags/digest.jsp");
        Response again = TestSite.get("/tags/digest.jsp");
        assertTrue(again.body, again.body.contains("<li>Transport (2) in Topic</li>"));
    }

    @Test
    public void listsThreadsDepthFirstWithTheirLevels() throws Exception {
        // The example site's Discussion template lists the requested item's threads.
        Response page = TestSite.get("/forum/");
        assertEquals(page.body, 200, page.status);
        // The forum, then each threadable item with its replies below it; the notice is no thread.
        assertTrue(page.body, page.body.contains("<div class=\"thread\"><a href=\"//localhost:8080/forum/\">Transport forum</a></div>"
            + "<div class=\"thread\">&nbsp;&nbsp;<a href=\"//localhost:8080/forum/bridge/\">The new bridge</a></div>"
            + "<div class=\"thread\">&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"//localhost:8080/forum/bridge/reply1/\">Re: The new bridge</a></div>"
            + "<div class=\"thread\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
            + "<a href=\"//localhost:8080/forum/bridge/reply1/reply2\">Re: Re: The new bridge</a></div>"
            + "<div class=\"thread\">&nbsp;&nbsp;<a href=\"//localhost:8080/forum/ferry\">Ferry times</a></div>\n"));
        Response custom = TestSite.get("/tags/threads.jsp");
        assertTrue(custom.body, custom.body.contains("<ol><li>0 Transport forum</li><li>1 The new bridge</li><li>1 Ferry times</li></ol>"));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        assertMistake("pageScope", "The value page is not valid for the attribute gistScope.");
        assertMistake("noId", "This tag needs an id unless its body is default.");
        assertMistake("noThread", "No item was found under the name nosuch.");
    }

    private static void assertMistake(String mistake, String message) throws Exception {
        TestSite.assertFails("/tags/digest-mistakes.jsp?case=" + mistake, message);
    }
}
