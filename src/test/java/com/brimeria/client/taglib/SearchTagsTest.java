/*
 * Checks the search tags. search.jsp renders the simple, advanced and item search forms, and
 * results.jsp is posted to directly through the post helper. The tests match exact HTML, result
 * totals and ordering for free text, type, index, field and XPath criteria. They then follow the
 * next and previous links between result pages. Error cases use searchMistakes.jsp and a form page
 * without a site.
 */
package com.brimeria.client.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import org.junit.Test;

/** The search forms and results, through the test pages in src/test/webapp/tags. */
public class SearchTagsTest {
    @Test
    public void simpleFormFindsItemsBestMatchFirst() throws Exception {
        Response form = TestSite.get("/tags/search.jsp");
        assertEquals(form.body, 200, form.status);
        // The simple form posts to results.jsp and carries site and target as hidden fields, which
        // post() sends itself.
        assertTrue(form.body, form.body.contains("<form method=\"post\" action=\"results.jsp\"><input type=\"hidden\" name=\"site\" value=\"Library\"/>"
            + "<input type=\"hidden\" name=\"target\" value=\"results.jsp\"/><input type=\"text\" name=\"freesearch\"/>"));
        Response page = post("site=Library&target=results.jsp&freesearch=birds");
        assertEquals(page.body, 200, page.status);
        // Results are numbered from 1 with their match count in brackets, highest first: 4, 3,
        // then 1.
        assertTrue(page.body, page.body.contains("<ol class=\"searchResults\">"
            + "<li value=\"1\"><a href=\"//library:8080/shelf/birds/birdnotes\">Notes on birds</a> (4)</li>"
            + "<li value=\"2\"><a href=\"//library:8080/shelf/birds/\">Garden birds</a> (3)</li>"
            + "<li value=\"3\"><a href=\"//library:8080/shelf/boats\">Sailing boats</a> (1)</li></ol>"));
        // A word that no item matches gives the noResults paragraph instead of a list.
        assertTrue(post("site=Library&target=results.jsp&freesearch=whales").body.contains("<p class=\"noResults\">Nothing was found.</p>"));
    }

    @Test
    public void advancedFormNarrowsTheSearchWithEachCriterion() throws Exception {
        Response form = TestSite.get("/tags/search.jsp");
        assertTrue(form.body, form.body.contains("<select name=\"type\"><option value=\"\">any type</option>"
            + "<option value=\"1300\">Book</option><option value=\"1301\">Note</option>"));
        assertTrue(form.body.contains("<select name=\"status\"><option value=\"\">any status</option>"
            + "<option value=\"1300\">Draft</option><option value=\"1301\">Published</option></select>"));
        // With look=custom, results.jsp is expected to write total and hit paragraphs instead of
        // the ordered list.
        String search = "look=custom&site=Library&target=results.jsp&freesearch=birds";
        assertTrue(post(search).body.contains("<p class=\"total\">Found 3</p>"));
        // Adding type 1300, Book in the form, narrows the three matches for birds to two.
        assertTrue(post(search + "&type=1300").body.contains("<p class=\"total\">Found 2</p>"));
        // A parser named without a class is a static method of the page itself (firstWord in results.jsp).
        assertTrue(post(search + "+whales&parser=firstWord").body.contains("<p class=\"total\">Found 3</p>"));
        // Fields by name and XPath on XML fields are criteria of their own.
        String library = "look=custom&site=Library&target=results.jsp";
        // fieldfullname-summary matches on the summary field, where only Sailing boats has boats.
        assertTrue(post(library + "&fieldfullname-summary=boats").body.contains("<p class=\"total\">Found 1</p>\n<p class=\"hit\">1. Sailing boats</p>"));
        // xmlcount gives one XPath criterion, sent as xpath0 and expr0, with the index counting
        // from 0.
        assertTrue(post(library + "&xmlcount=1&xpath0=/book/writer&expr0=Kay").body.contains(
            "<p class=\"total\">Found 2</p>\n<p class=\"hit\">1. Garden birds</p><p class=\"hit\">2. Old bridges</p>"));
        // All the criteria together leave one hit, and sortorder=name sets the order.
        Response page = post(search + "&type=1300&author=1300&sortorder=name");
        assertTrue(page.body, page.body.contains("<p class=\"total\">Found 1</p>\n<p class=\"hit\">1. Garden birds</p>\n"));
    }

    @Test
    public void itemSearchFormFiltersByTheIndexValueChosen() throws Exception {
        Response form = TestSite.get("/tags/search.jsp");
        // The item search form names a base item to search below, sent as baseitem, instead of a
        // site.
        assertTrue(form.body, form.body.contains("<input type=\"hidden\" name=\"baseitem\" value=\"//library:8080/shelf/\"/>"
            + "<input type=\"hidden\" name=\"target\" value=\"results.jsp\"/><fieldset class=\"indexes\"><label>Subject "
            + "<select name=\"item_index_1300\" multiple=\"multiple\"><option value=\"1300\">Birds</option><option value=\"1301\">Boats</option>"));
        // 1301 is Boats in the Subject index, so only Sailing boats remains.
        Response page = post("look=custom&baseitem=//library:8080/shelf/&target=results.jsp&item_index_1300=1301");
        assertTrue(page.body, page.body.contains("<p class=\"total\">Found 1</p>\n<p class=\"hit\">1. Sailing boats</p>\n"));
        // Index values sent by key alone, without an item index, filter the same way.
        page = post("look=custom&site=Library&target=results.jsp&index-1300=1301");
        assertTrue(page.body, page.body.contains("<p class=\"total\">Found 1</p>\n<p class=\"hit\">1. Sailing boats</p>\n"));
    }

    @Test
    public void resultPagesLinkToEachOther() throws Exception {
        // Two results per page puts the third hit on a second page.
        Response first = post("site=Library&target=results.jsp&freesearch=birds&resultsperpage=2");
        // The first two hits follow each other on the first page.
        assertTrue(first.body, first.body.contains("(4)</li><li value=\"2\">"));
        assertTrue(first.body.contains("<p class=\"pages\"> <a class=\"next\" href=\""));
        // The next link's href is cut out of the page with a regular expression, and its &amp;
        // entities are turned back into &. The link is relative to /tags/.
        String next = first.body.replaceAll("(?s).*<a class=\"next\" href=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        Response second = TestSite.get("/tags/" + next);
        // Numbering carries on across pages, so the third hit is value 3.
        assertTrue(second.body, second.body.contains("<li value=\"3\"><a href=\"//library:8080/shelf/boats\">Sailing boats</a> (1)</li></ol>"));
        String previous = second.body.replaceAll("(?s).*<a class=\"previous\" href=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        // Following the previous link returns to the page that starts with hit 1.
        assertTrue(TestSite.get("/tags/" + previous).body.contains("<li value=\"1\"><a href=\"//library:8080/shelf/birds/birdnotes\">"));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        TestSite.assertFails("/tags/searchMistakes.jsp?case=outside", "The searchFreeText tag must be placed inside the advancedSearchForm tag.");
        TestSite.assertFails("/tags/searchMistakes.jsp?case=noSite&target=results.jsp",
            "The search request names neither a site nor an item to search below.");
        // This case does not fail the page; its message is written into the body instead.
        Response alone = TestSite.get("/tags/searchMistakes.jsp?case=alone");
        assertTrue(alone.body, alone.body.contains("The searchResultPage tag must be inside a searchResults tag."));
        // A simple search form without a site is refused when the page is translated, by the form
        // tag's TagExtraInfo.
        TestSite.assertFails("/tags/searchFormNoSite.jsp", "TagExtraInfo for [ms:simpleSearchForm]");
    }

    /**
     * The cookie argument is null, so results.jsp is posted without first getting a form page.
     */
    private static Response post(String form) throws Exception {
        return TestSite.postForm("/tags/results.jsp", null, form);
    }
}
