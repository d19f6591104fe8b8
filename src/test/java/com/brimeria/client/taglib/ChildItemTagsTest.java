/*
 * Checks the child-item tags. Relations, inlines and translations are listed on a rendered report
 * and on lists.jsp, relation checkboxes are posted from relations-edit.jsp, a template record is
 * chosen on templates.jsp, and each misuse message comes from child-mistakes.jsp. The two posting
 * tests change the stored relations and the weather report's template, so pages read after them
 * show the new state. The numbers in the form field names and values are the type and item ids of
 * the test content.
 */
package com.brimeria.client.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import org.junit.Test;

/** Relations, inlines, translations and template records, through the test pages in src/test/webapp/tags. */
public class ChildItemTagsTest {
    @Test
    public void listsRelationsInlinesAndTranslations() throws Exception {
        // The controller renders the report through its type's template, which lists by default body.
        String body = TestSite.get("/reports/").body;
        assertTrue(body, body.contains("<ul><li class=\"relation\"><a href=\"//localhost:8080/reports/ann\">Ann Archer</a></li>"
            + "<li class=\"relation\"><a href=\"//localhost:8080/reports/ben\">Ben Baker</a></li></ul>"));
        assertTrue(body, body.contains("<ul><li class=\"inline\"><a href=\"//localhost:8080/reports/quote1\">Welcome back</a></li></ul>"));
        assertTrue(body, body.contains("<ul><li class=\"translation\"><a href=\"//localhost:8080/reports/harbour-fr\">Rapport du port</a></li></ul>"));
        // lists.jsp uses the same tags with custom bodies and attributes instead of the defaults.
        Response page = TestSite.get("/tags/lists.jsp");
        assertEquals(page.body, 200, page.status);
        body = page.body;
        // Sorted by name, reversed; each item comes with its link.
        assertTrue(body, body.contains("<p class=\"rel\">Ben Baker of Harbour report</p><p class=\"rel\">Ann Archer of Harbour report</p>"));
        assertTrue(body, body.contains("<p class=\"in\">Harbour report</p>"));
        assertTrue(body, body.contains("<p class=\"fr\">Rapport du port</p>"));
        // No English translation exists, so the block with class en draws nothing.
        assertTrue(body, !body.contains("class=\"en\""));
        // A display form shows only the current children of each child type, or "None set".
        assertTrue(body, body.contains("<h3>Person</h3><ul><li>Ann Archer</li><li>Ben Baker</li></ul><input type=\"hidden\" name=\"itemrelations_typefilter_variablename\" value=\"\"/>"));
        assertTrue(body, body.contains("<h3>Report</h3><ul><li>Rapport du port</li></ul>"));
        assertTrue(body, body.contains("<h3>Quote</h3><ul><li>Welcome back</li></ul>"
            + "<input type=\"hidden\" name=\"iteminlines_typefilter_variablename\" value=\"Quote\"/>"));
    }

    @Test
    public void postedFormAddsAndRemovesRelations() throws Exception {
        // Each checkbox name carries the relation type's id, and each value carries an item id.
        Response form = TestSite.get("/tags/relations-edit.jsp");
        assertEquals(form.body, 200, form.status);
        // One checkbox per person, the related one checked; the quotes as a list of options.
        assertTrue(form.body, form.body.contains("<legend>Person</legend>\n"
            + "<label><input type=\"checkbox\" name=\"item_relatedtype_1101\" value=\"1111\" checked>Ann Archer</label>\n"
            + "<label><input type=\"checkbox\" name=\"item_relatedtype_1101\" value=\"1112\">Ben Baker</label>\n"
            + "<label><input type=\"checkbox\" name=\"item_relatedtype_1101\" value=\"1115\">Cy Cole</label>\n"));
        assertTrue(form.body.contains("<label>Quote <select name=\"item_inlinetype_1102\" multiple=\"multiple\">"
            + "<option value=\"1113\">Welcome back</option></select></label>"));
        String cookie = TestSite.cookie(form);
        // Posting only 1112 and 1115 replaces the whole related set: Ann Archer is removed, Ben
        // Baker stays and Cy Cole is added, as the reread page shows.
        Response saved = TestSite.postForm("/tags/relations-edit.jsp", cookie, "itemTagSubmit=Save&item_relatedtype_1101=1112&item_relatedtype_1101=1115");
        assertEquals(saved.body, 302, saved.status);
        String again = TestSite.get("/tags/relations-edit.jsp").body;
        assertTrue(again, again.contains("value=\"1111\">Ann Archer") && again.contains("value=\"1112\" checked>Ben Baker")
            && again.contains("value=\"1115\" checked>Cy Cole"));
    }

    @Test
    public void assignedTemplateRecordRendersTheItem() throws Exception {
        // Before the post, the weather report renders through the Standard template.
        assertTrue(TestSite.get("/reports/weather").body.contains("<body class=\"Standard\">"));
        Response form = TestSite.get("/tags/templates.jsp");
        assertEquals(form.body, 200, form.status);
        assertTrue(form.body, form.body.contains("<input type=\"radio\" name=\"item_template_1103\" value=\"1120\">Special report template"));
        String cookie = TestSite.cookie(form);
        // Assigning template record 1120 makes the controller render the item through the special
        // report template.
        Response saved = TestSite.postForm("/tags/templates.jsp", cookie, "itemTagSubmit=Save&item_template_1103=1120");
        assertEquals(saved.body, 302, saved.status);
        String body = TestSite.get("/reports/weather").body;
        assertTrue(body, body.contains("<h1>Special report: Weather report</h1>"));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        // Each case picks one misuse on child-mistakes.jsp and names the message that assertFails
        // must find.
        assertMistake("entryAlone", "This tag must be placed inside a com.brimeria.client.taglib.ItemRelationsTag tag.");
        assertMistake("badType", "The type Nope cannot be related to this item.");
        assertMistake("notBoolean", "The attribute returnparents must be true or false, not maybe.");
    }

    private static void assertMistake(String mistake, String message) throws Exception {
        TestSite.assertFails("/tags/child-mistakes.jsp?case=" + mistake, message);
    }
}
