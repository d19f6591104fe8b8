/*
 * Checks the index tags through indexes.jsp and index-edit.jsp. Display is checked by exact HTML
 * fragments. The edit form's post is checked by reloading the display page, and that post reuses
 * the session cookie from the form's GET. The last test asks for a case with an entry tag standing
 * alone and expects the refusal message.
 */
package com.brimeria.client.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import org.junit.Test;

/** Index values shown and set through the test pages in src/test/webapp/tags. */
public class IndexTagsTest {
    @Test
    public void showsTheIndexValuesAnItemCarries() throws Exception {
        Response page = TestSite.get("/tags/indexes.jsp");
        assertEquals(page.body, 200, page.status);
        // Region has no values, so its default body writes a noneSet span instead of any value
        // spans.
        assertTrue(page.body, page.body.contains("<div class=\"indexes\"><p class=\"index\">Topic: <span class=\"indexValue\">Transport</span>"
            + " <span class=\"indexValue\">Business</span></p><p class=\"index\">Region: <span class=\"noneSet\">none set</span></p></div>"));
        // Only the named index; the filter goes into the page for a post.
        assertTrue(page.body.contains("<p class=\"item_index_1200\">Topic: Transport Business</p>"
            + "<input type=\"hidden\" name=\"itemindexes_indexfilter\" value=\"Topic\"/>"));
    }

    @Test
    public void anEditFormSetsTheValuesOfEachIndex() throws Exception {
        Response form = TestSite.get("/tags/index-edit.jsp");
        assertEquals(form.body, 200, form.status);
        // One list per index; an item without values shows each index's default values chosen.
        assertTrue(form.body, form.body.contains("<label>Topic <select name=\"item_index_1200\" multiple=\"multiple\">"
            + "<option value=\"Transport\">Transport</option><option value=\"Business\">Business</option>"
            + "<option value=\"Weather\" selected=\"selected\">Weather</option></select></label>"
            + "<label>Region <select name=\"item_index_1210\"><option value=\"North\" selected=\"selected\">North</option>"
            + "<option value=\"South\">South</option></select></label>"));
        // The cookie ties the post to the session in which the form was rendered.
        String cookie = TestSite.cookie(form);
        // item_index_1200 is repeated to send two values to the multiple list. Weather, the
        // default, is posted again with Business, while Transport is left out.
        Response post = TestSite.postForm("/tags/index-edit.jsp", cookie, "item_index_1200=Business&item_index_1200=Weather&item_index_1210=South&itemTagSubmit=Save");
        assertEquals(302, post.status);
        Response shown = TestSite.get("/tags/indexes.jsp");
        // Reloading the display page shows that the post replaced Topic's values rather than
        // adding to them.
        assertTrue(shown.body, shown.body.contains("<div class=\"ferry\"><p class=\"index\">Topic: <span class=\"indexValue\">Business</span>"
            + " <span class=\"indexValue\">Weather</span></p><p class=\"index\">Region: <span class=\"indexValue\">South</span></p></div>"));
    }

    @Test
    public void anEntryOutsideItsIndexesTagIsRefused() throws Exception {
        // The case parameter switches indexes.jsp to a branch with an entry tag outside its
        // indexes tag.
        TestSite.assertFails("/tags/indexes.jsp?case=alone", "The itemIndexEntry tag must be placed inside the itemIndexes tag.");
    }
}
