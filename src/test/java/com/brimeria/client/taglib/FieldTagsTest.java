/*
 * Drives the field tags end to end through TestSite. It fetches the display page fields.jsp and
 * the edit page fieldsEdit.jsp and matches exact fragments of their HTML, then posts forms to the
 * edit page and reads the stored item back through TestSite.ms(). The save test takes the session
 * cookie from a first GET and reuses it for every later post and follow-up GET, so the form, its
 * validation failure and the save share one session. Error cases go through one helper that asks
 * fieldMistakes.jsp for a named case and expects the given message.
 */
package com.brimeria.client.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.IItem;
import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import com.brimeria.datatypes.ItemKey;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The field tags, through the test pages in src/test/webapp/tags and the event items 700 and 701. */
public class FieldTagsTest {
    @Test
    public void showsEachKindOfFieldByItsOwnPartTag() throws Exception {
        Response page = TestSite.get("/tags/fields.jsp");
        // The body is passed as the assertion message, so a wrong status shows the page that came
        // back.
        assertEquals(page.body, 200, page.status);
        String body = page.body;
        // Default bodies: a display page shows values unescaped, with links resolved.
        assertTrue(body, body.contains("<dl class=\"fields\"><dt>Title</dt><dd class=\"short\">Winter concert</dd>"
            + "<dt>Summary</dt><dd class=\"long\">Carols & songs by the town choir.</dd>"
            + "<dt>Programme</dt><dd class=\"markup\"><p>Doors open at <b>7pm</b>. "
            + "<a href=\"//localhost:8080/news/story1\">The bridge</a> is open.</p></dd>"
            + "<dt>Category</dt><dd class=\"values\">Concert</dd>"
            + "<dt>Starts</dt><dd class=\"date\">20 December 2026 19:30</dd>"
            + "<dt>Seats</dt><dd class=\"short\">120</dd></dl>"));
        // Custom bodies: only the fields named, and of the part tags only the one for the field.
        assertTrue(body.contains("<p class=\"summary\">Summary:long Carols & songs by the town choir.</p>"));
        // The asterisk marks the value item 700 holds, Concert, among all the choices written out.
        assertTrue(body.contains("<p class=\"category\">Category:one of Talk Workshop Concert*</p>"));
        // This is the same start value that the default body shows as 20 December 2026 19:30, here
        // in a pattern with seconds and followed by the month name from a date part.
        assertTrue(body.contains("<p class=\"starts\">Starts:20/12/2026 19:30:00 in December</p>"));
        assertTrue(body.contains("<p class=\"seats\">Seats:short 120</p>"));
        // There is no title paragraph because the custom body never names Title.
        assertFalse(body.contains("<p class=\"title\">"));
    }

    @Test
    public void editFormHasAnInputForEachEditableField() throws Exception {
        // Item 700 is the concert shown on fields.jsp. Each input is named by the cmcinputprefix_
        // prefix followed by the field name.
        Response page = TestSite.get("/tags/fieldsEdit.jsp?item=700");
        assertEquals(page.body, 200, page.status);
        String body = page.body;
        // The label carries the field's description as its title. The input's maxlength of 60 is
        // also the anchor for the error message checked after a failed post.
        assertTrue(body, body.contains("<dt><label for=\"cmcinputprefix_title\" title=\"The name of the event\">Title</label></dt>"
            + "<dd><input type=\"text\" id=\"cmcinputprefix_title\" name=\"cmcinputprefix_title\" value=\"Winter concert\" maxlength=\"60\"/></dd>"));
        // Text is escaped in a form; the markup field goes to the editor, whose toolbar comes first
        // (the page names the mode "Toolbar": it is matched whatever its case).
        assertTrue(body.contains(">Carols &amp; songs by the town choir.</textarea>"));
        // This compares positions rather than presence: the toolbar must come after the form's
        // opening tag. A missing toolbar gives -1, which also fails.
        assertTrue(body.indexOf("<div class=\"markupEditToolbar plain\" data-mode=\"toolbar\">") > body.indexOf("<form method=\"post\">"));
        assertTrue(body.contains("<button type=\"button\" onclick=\"markupEditApply('heading')\">Heading</button>"));
        assertTrue(body, body.contains("<div class=\"markupEdit\" contenteditable=\"true\" data-markup-for=\"cmcinputprefix_programme\">"
            + "<p>Doors open at <b>7pm</b>."));
        assertTrue(body.contains("<select id=\"cmcinputprefix_category\" name=\"cmcinputprefix_category\"><option value=\"Talk\">Talk</option>"
            + "<option value=\"Workshop\">Workshop</option><option value=\"Concert\" selected=\"selected\">Concert</option></select>"));
        // One list per date part, the field's value selected; months are posted from 0.
        assertTrue(body.contains("<option value=\"20\" selected=\"selected\">20</option>"));
        // Month options start at value 0 for January, so December is posted as 11.
        assertTrue(body.contains("<select name=\"cmcinputprefix_startsmonth\"><option value=\"0\">January</option>"));
        assertTrue(body.contains("<option value=\"11\" selected=\"selected\">December</option>"));
        // The year list reaches at least down to 2021, five years before the 2026 value.
        assertTrue(body.contains("<option value=\"2021\">2021</option>"));
        assertTrue(body.contains("<option value=\"19\" selected=\"selected\">19</option>"));
        // 23 is the last hour option and closes the hour list just before the minute list starts.
        assertTrue(body.contains("<option value=\"23\">23</option></select>:<select name=\"cmcinputprefix_startsminute\">"));
        // Seats may not be edited.
        assertFalse(body.contains("Seats"));
    }

    @Test
    public void submittedFormIsCheckedThenSaved() throws Exception {
        // Edits here go to item 701, leaving item 700 as the display and edit-form tests expect
        // it. The GET opens the session whose cookie every post below reuses.
        String cookie = TestSite.cookie(TestSite.get("/tags/fieldsEdit.jsp?item=701"));
        String form = "/tags/fieldsEdit.jsp?item=701";
        // The title is mandatory: the form goes back with the error and the value tried.
        Response sent = TestSite.postForm(form, cookie, "itemTagSubmit=Save&cmcinputprefix_title=&cmcinputprefix_category=Workshop");
        // A refused form answers with a redirect, not a page. validationfail=true is appended with
        // & because the form URL already has a query.
        assertEquals(302, sent.status);
        assertTrue(sent.header("Location"), sent.header("Location").endsWith(form + "&validationfail=true"));
        Response again = TestSite.get(form + "&validationfail=true", "Cookie", cookie);
        // The error message is written right after the title input, which is found by its
        // maxlength attribute.
        assertTrue(again.body, again.body.contains("maxlength=\"60\"/>A value is missing"));
        IItem talk = TestSite.ms().getItem(null, new ItemKey(701));
        // The failed post left the stored title as it was.
        assertEquals("Evening talk", talk.getFieldValue("title"));

        // Date parts are posted separately, with month 0 standing for January.
        sent = TestSite.postForm(form, cookie, "itemTagSubmit=Save&cmcinputprefix_title=Night+talk&cmcinputprefix_category=Workshop"
            + "&cmcinputprefix_startsday=5&cmcinputprefix_startsmonth=0&cmcinputprefix_startsyear=2027"
            + "&cmcinputprefix_startshour=18&cmcinputprefix_startsminute=15");
        assertEquals(302, sent.status);
        // After a save the redirect goes to the display page instead of back to the form.
        assertTrue(sent.header("Location").endsWith("/tags/fields.jsp"));
        // talk was read before this post and is not fetched again, yet it must return the saved
        // values.
        assertEquals("Night talk", talk.getFieldValue("title"));
        assertEquals("Workshop", talk.getFieldValue("category"));
        // Day 5, month 0, year 2027 and 18:15 are stored together as 2027-01-05 18:15:00.
        assertEquals("2027-01-05 18:15:00", talk.getFieldValue("starts"));

        // A browser that sends no Referer goes back to the page it posted to just the same.
        cookie = TestSite.cookie(TestSite.get(form));
        // TestSite.request is given only the content type and the cookie as headers, so this post
        // carries no Referer.
        sent = TestSite.request("POST", form, "itemTagSubmit=Save&cmcinputprefix_title=".getBytes(StandardCharsets.UTF_8),
            "Content-Type", "application/x-www-form-urlencoded", "Cookie", cookie);
        assertTrue(sent.header("Location"), sent.header("Location").endsWith(form + "&validationfail=true"));
        // Cancels the edit that the last GET opened; in ItemFormTest an open edit stops another
        // user from editing the item.
        TestSite.postForm(form, cookie, "itemTagCancel=Cancel");
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        assertMistake("noId", "The itemFields tag needs an id unless its body is default.");
        assertMistake("outside", "This tag must be placed inside an itemFields tag.");
        assertMistake("bare", "The itemFieldPart tag cannot be used by itself");
        assertMistake("noPart", "The itemFieldDatePart tag needs a part");
    }


    /**
     * The case name goes into the query string as it is, so it must be URL-safe.
     */
    private static void assertMistake(String mistake, String message) throws Exception {
        TestSite.assertFails("/tags/fieldMistakes.jsp?case=" + mistake, message);
    }
}
