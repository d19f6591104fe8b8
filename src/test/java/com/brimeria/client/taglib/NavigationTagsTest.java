/*
 * Checks the navigation tags on two pages, matching exact HTML fragments: navigation.jsp for
 * branches and bindings, and bind.jsp for attach points in an edit form. The bind test takes the
 * session cookie from the form's GET and uses it for a refused post, the failed form's reload and
 * an accepted post. It then reloads navigation.jsp to see the new binding. Error cases go to
 * navmistakes.jsp by case name.
 */
package com.brimeria.client.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import org.junit.Test;

/** The navigation tags: branches and bindings on display pages, attach points in an edit form. */
public class NavigationTagsTest {
    @Test
    public void walksBranchesAndListsBindings() throws Exception {
        Response page = TestSite.get("/tags/navigation.jsp");
        assertEquals(page.body, 200, page.status);
        String body = page.body;
        // Each entry shows a depth and a name: Guides at 0 and its three children at 1.
        assertTrue(body, body.contains("<ul class=\"depth1\"><li>0 Guides</li><li>1 Walks</li><li>1 Rides</li><li>1 Tours</li></ul>"));
        // Without the item itself, all levels; tours is bound under guides and under walks.
        assertTrue(body.contains("<ul class=\"below\"><li>&nbsp;&nbsp;<a href=\"//localhost:8080/guides/walks/\">Walks</a></li>"
            + "<li>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"//localhost:8080/guides/tours\">Tours</a></li>"
            + "<li>&nbsp;&nbsp;<a href=\"//localhost:8080/guides/rides/\" class=\"selected\">Rides</a></li>"
            + "<li>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"//localhost:8080/guides/rides/coast\">Coast ride</a></li>"
            + "<li>&nbsp;&nbsp;<a href=\"//localhost:8080/guides/tours\">Tours</a></li></ul>"));
        // Sorted by name, the first two of three.
        assertTrue(body.contains("<ul class=\"byName\"><li>Rides</li><li>Tours</li></ul>\n<p class=\"total\">3</p>"));
        // Newest first from the second on, in the default body.
        assertTrue(body.contains("<ul class=\"second\"><li><a href=\"//localhost:8080/guides/tours\">Tours</a></li>"
            + "<li><a href=\"//localhost:8080/guides/walks/\">Walks</a></li></ul>"));
        assertTrue(body.contains("<ul class=\"routes\"><li>Tours</li></ul>"));
        assertTrue(body.contains("<ul class=\"byWriter\"><li>Rides</li></ul>"));
        assertTrue(body.contains("<ul class=\"onHost\"><li>Guides</li><li>Routes</li></ul>"));
    }

    @Test
    public void bindsWhereTheFormTicks() throws Exception {
        Response form = TestSite.get("/tags/bind.jsp");
        assertEquals(form.body, 200, form.status);
        // The Route type names north (its view fixed) and south as its attach points; the ferry is under north.
        assertTrue(form.body, form.body.contains("<input type=\"checkbox\" name=\"apBranches\" value=\"1011\" checked=\"checked\"/> North"
            + " <label><input type=\"radio\" name=\"apPrimary\" value=\"1011\" checked=\"checked\"/> primary</label><br/>"));
        assertTrue(form.body.contains("<input type=\"checkbox\" name=\"apBranches\" value=\"1012\"/> South"
            + " <label><input type=\"radio\" name=\"apPrimary\" value=\"1012\"/> primary</label> <select name=\"apView-1012\">"
            + "<option value=\"1\" selected=\"selected\">Standard</option><option value=\"2\">Summary</option></select>"));
        // The cookie carries the form's session into both posts and into the reload after the
        // refusal.
        String cookie = TestSite.cookie(form);

        // Without a primary attach point the form comes back with the error.
        Response refused = TestSite.postForm("/tags/bind.jsp", cookie, "apBranches=1012&apView-1012=2&apDefaultView=1&itemTagSubmit=Save");
        // A refusal still answers 302, redirecting back with validationfail=true.
        assertEquals(refused.body, 302, refused.status);
        assertTrue(refused.header("Location"), refused.header("Location").contains("validationfail=true"));
        Response again = TestSite.get("/tags/bind.jsp?validationfail=true", "Cookie", cookie);
        assertTrue(again.body, again.body.contains("<div class=\"branches\"><p class=\"error\">Choose the primary attach point.</p>"));

        // The same choice is saved once apPrimary names the ticked branch.
        Response saved = TestSite.postForm("/tags/bind.jsp", cookie, "apBranches=1012&apPrimary=1012&apView-1012=2&apDefaultView=1&itemTagSubmit=Save");
        assertEquals(saved.body, 302, saved.status);
        Response page = TestSite.get("/tags/navigation.jsp");
        // After the save the ferry is listed under south.
        assertTrue(page.body, page.body.contains("<ul class=\"south\"><li>Ferry 0</li></ul>"));
        // North is no longer ticked, so the save replaced the ferry's attach points rather than
        // adding to them.
        assertFalse(TestSite.get("/tags/bind.jsp").body.contains("value=\"1011\" checked"));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        assertMistake("noSuchItem", "No item was found under the name nosuch.");
        assertMistake("hostsOutside", "This tag must be placed inside a itemAttachPoints tag.");
        assertMistake("branchesWithoutId", "The itemAttachPointBranches tag needs an id unless its body is default.");
    }

    /**
     * The case name selects one branch of navmistakes.jsp; the message is what the failing page
     * must report.
     */
    private static void assertMistake(String mistake, String message) throws Exception {
        TestSite.assertFails("/tags/navmistakes.jsp?case=" + mistake, message);
    }
}
