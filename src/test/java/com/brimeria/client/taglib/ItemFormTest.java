/*
 * Exercises adding, editing, locking and workflow actions on memo items through the memo pages,
 * checking redirects, rendered HTML and stored values. Each form post needs a prior GET of its
 * page; the cookie helper asserts status 200 before taking that page's session cookie. Adds go to
 * memo-add.jsp as hand-built multipart bodies, and edits go as plain form posts. Error pages are
 * checked by case name through memo-mistakes.jsp.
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

/** Adding and editing items from posted forms, and the workflow actions: the memo pages in src/test/webapp/tags, items 800 to 803. */
public class ItemFormTest {
    @Test
    public void addsAMemoFromAMultipartFormThenEditsIt() throws Exception {
        Response form = TestSite.get("/tags/memo-add.jsp");
        assertEquals(form.body, 200, form.status);
        // An add form writes an audit description field.
        assertTrue(form.body, form.body.contains("<div class=\"audit\"><label for=\"itemAuditDescription\">Audit description</label>"));
        String cookie = cookie(form);
        // The title is mandatory: the form comes back with the error at the field, and nothing is stored.
        Response sent = multipart(cookie, "itemTagSubmit", "Add", "simplename", "memo9", "cmcinputprefix_title", "");
        assertTrue(sent.header("Location"), sent.header("Location").endsWith("/tags/memo-add.jsp?validationfail=true"));
        assertTrue(TestSite.get("/tags/memo-add.jsp?validationfail=true", "Cookie", cookie).body.contains("A value is missing"));
        // memo9 is not found under /memos/, so the failed add stored nothing.
        assertEquals(404, TestSite.get("/memos/memo9").status);
        // A simple name already used under /memos/ goes to the fail page.
        sent = multipart(cookie, "itemTagSubmit", "Add", "fullname", "Memo", "simplename", "memo1", "cmcinputprefix_title", "Hi",
            "collection", "1", "locale", "1",
            "apBranches", "800", "apPrimary", "800", "apDefaultView", "1");
        // memo1 is the memo held as item 801, so the add is sent to the memo page for the name
        // tried.
        assertTrue(sent.header("Location"), sent.header("Location").endsWith("/tags/memo.jsp?name=memo1"));

        // A fresh GET gives a new session for the next add.
        cookie = cookie(TestSite.get("/tags/memo-add.jsp"));
        sent = multipart(cookie, "itemTagSubmit", "Add", "fullname", "Ninth memo", "simplename", "memo9", "cmcinputprefix_title", "Tea",
            "cmcinputprefix_body", "At four", "collection", "2", "locale", "2", "apBranches", "800", "apPrimary", "800", "apDefaultView", "1", "itemAuditDescription", "New one");
        // A successful add redirects to the new memo's page.
        assertTrue(sent.header("Location"), sent.header("Location").endsWith("/tags/memo.jsp?name=memo9"));
        String shown = TestSite.get("/tags/memo.jsp?name=memo9").body;
        // The history line is matched by regular expression: any version of digits and dots, the
        // user editor, any text without a tag, then the audit description New one.
        assertTrue(shown, shown.contains("<h1>Ninth memo</h1>") && shown.contains("<dd class=\"long\">Tea</dd>")
            && shown.contains("<dd class=\"long\">At four</dd>") && shown.matches("(?s).*<li>[0-9.]+ editor [^<]* New one</li>.*"));

        // The user query parameter picks the user that edits.
        String edit = "/tags/memo-edit.jsp?name=memo9&user=editor";
        cookie = cookie(TestSite.get(edit));
        // Only the full name and title are sent; the body field is left out of this post.
        sent = TestSite.postForm(edit, cookie, "itemTagSubmit=Save&fullname=Ninth+memo&cmcinputprefix_title=Coffee&itemAuditDescription=Changed");
        assertEquals(302, sent.status);
        shown = TestSite.get("/tags/memo.jsp?name=memo9").body;
        // Both audit entries are kept: New one from the add and Changed from the edit.
        assertTrue(shown, shown.contains("<dd class=\"long\">Coffee</dd>") && shown.contains("New one</li>") && shown.contains("Changed</li>"));
    }

    @Test
    public void memosWithoutCollectionOrLocaleShowAndEditTheSiteDefaults() throws Exception {
        String shown = TestSite.get("/tags/memo.jsp?name=memo2").body;
        // memo2 has no collection of its own, so its span is empty, while its locale shows
        // English.
        assertTrue(shown, shown.contains("<span class=\"collection\"></span>\n<span class=\"locale\">English</span>"));
        // Custom bodies show the site's default collection and the type's default locale.
        shown = TestSite.get("/tags/show.jsp").body;
        assertTrue(shown, shown.contains("<p class=\"memo\">Public English</p>"));
        String edit = "/tags/memo-edit.jsp?name=memo2&user=editor";
        Response form = TestSite.get(edit);
        // In the edit form both lists have the first option, value 1, selected.
        assertTrue(form.body, form.body.contains("<select name=\"collection\"><option value=\"1\" selected=\"selected\">Public</option>"
            + "<option value=\"2\">Archive</option></select>\n<select name=\"locale\"><option value=\"1\" selected=\"selected\">English</option>"));
        // Cancelling releases the edit on memo2, which the actions test later moves through its
        // workflow.
        TestSite.postForm(edit, cookie(form), "itemTagCancel=Cancel");
        form = TestSite.get("/tags/memo-add.jsp");
        // The add form also has the default collection selected.
        assertTrue(form.body, form.body.contains("<select name=\"collection\"><option value=\"1\" selected=\"selected\">Public</option>"));
    }

    @Test
    public void secondUserCannotEditALockedMemoUntilTheFirstCancels() throws Exception {
        // The user name is appended for each request.
        String edit = "/tags/memo-edit.jsp?name=memo1&user=";
        String cookie = cookie(TestSite.get(edit + "editor"));
        // While editor holds the edit opened by the GET above, a request by writer fails with the
        // lock message, and so does the signOff action.
        TestSite.assertFails(edit + "writer", "LockException: Item 801 is already being edited");
        // The user holding the edit can open the form again.
        assertEquals(200, TestSite.get(edit + "editor").status);
        TestSite.assertFails("/tags/memo-action.jsp?action=signOff&name=memo1", "Item 801 is already being edited");

        // The cancel carries a changed title, which must not be stored.
        Response cancelled = TestSite.postForm(edit + "editor", cookie, "itemTagCancel=Cancel&cmcinputprefix_title=Bye");
        assertTrue(cancelled.header("Location"), cancelled.header("Location").endsWith("/tags/memo.jsp?name=memo1"));
        assertEquals("Hello", TestSite.ms().getItem(null, new ItemKey(801)).getFieldValue("title"));
        // Once the edit is cancelled, writer can open the form.
        assertEquals(200, TestSite.get(edit + "writer").status);
    }

    @Test
    public void actionsMoveRevertAndDeleteMemos() throws Exception {
        // memo is read once; its title and version are checked on this same object after the
        // revert.
        IItem memo = TestSite.ms().getItem(null, new ItemKey(802));
        // Each signOff moves memo2 one status on: first Review, then Published.
        assertTrue(action("signOff", "memo2").contains("<p>Review</p>"));
        assertTrue(action("signOff", "memo2").contains("<p>Published</p>"));
        // Past the end of the workflow there is no status to move to.
        TestSite.assertFails("/tags/memo-action.jsp?action=signOff&name=memo2", "Item 802 has no status to move to");
        // reject moves the memo back one status, to Review.
        assertTrue(action("reject", "memo2").contains("<p>Review</p>"));

        action("revert", "memo2");
        assertEquals("Then", memo.getFieldValue("title"));
        assertEquals(3, memo.getVersion());

        action("delete", "memo3");
        assertEquals(404, TestSite.get("/memos/memo3").status);
        // The notItem case looks up an item named nothing, whatever name is passed.
        TestSite.assertFails("/tags/memo-action.jsp?action=notItem&name=memo1", "No item was found under the name nothing.");
        // This page is refused when it is translated, by the TagExtraInfo check on the actionItem
        // tag.
        TestSite.assertFails("/tags/memo-revert-badly.jsp", "Validation error messages from TagExtraInfo for [ms:actionItem]");
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        assertMistake("noType", "To add an item, give a typeKey, or a type and a site.");
        assertMistake("saveDisplay", "An item tag that displays an item cannot also save it.");
        assertMistake("auditDisplay", "This tag can only be used when adding or editing an item.");
    }

    /**
     * Runs one action and returns its page after asserting 200. Actions expected to fail go
     * through TestSite.assertFails instead.
     */
    private static String action(String action, String name) throws Exception {
        Response page = TestSite.get("/tags/memo-action.jsp?action=" + action + "&name=" + name);
        assertEquals(page.body, 200, page.status);
        return page.body;
    }

    /**
     * Asserts that the page loaded before taking its session cookie.
     */
    private static String cookie(Response page) {
        assertEquals(page.body, 200, page.status);
        return TestSite.cookie(page);
    }


    /**
     * fields alternates names and values, so an odd count throws ArrayIndexOutOfBoundsException at
     * the last name. Each pair becomes a part that opens with the boundary XyZ and uses CRLF line
     * ends, and --XyZ-- closes the body. For example, the pair (a, b) gives --XyZ, the
     * Content-Disposition line naming a, a blank line, then b. Values are not escaped, so they
     * must not contain the boundary.
     */
    private static Response multipart(String cookie, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        body.append("--XyZ--\r\n");
        // Always posts to memo-add.jsp, the only multipart target in these tests.
        return TestSite.post("/tags/memo-add.jsp", cookie, "multipart/form-data; boundary=XyZ", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void assertMistake(String mistake, String message) throws Exception {
        TestSite.assertFails("/tags/memo-mistakes.jsp?case=" + mistake, message);
    }

}
