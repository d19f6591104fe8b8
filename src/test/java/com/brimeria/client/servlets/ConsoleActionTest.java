/*
 * Drives each console cmcaction as a form POST to /cmc, or to a path such as /cmc/$1/$41 that
 * names item 41. Each post runs under a session that ConsoleTest.loggedIn prepared. The test then
 * checks the rendered page and, where the action changes stored state, reads the item, user data
 * or properties back through TestSite.ms(). The helpers body, item and status wrap the post and
 * the lookups, and node pulls a tree node id out of a page so a later sitetreeupdate can name it.
 * Steps within a test depend on their order, because each post changes session state such as
 * columns, current site, saved search or stored tree position, and the next post reads it.
 */
package com.brimeria.client.servlets;

import static com.brimeria.client.servlets.ConsoleTest.TEXT;
import static com.brimeria.client.servlets.ConsoleTest.loggedIn;
import static com.brimeria.client.servlets.ConsoleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;
import com.brimeria.client.TestSite;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.general.ResourceException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpSession;
import org.junit.Test;

/** The console's cmcactions, each behind a console session, reading the changed state back. */
public class ConsoleActionTest {
    /**
     * Posts the form with only the cookie value, cookie[1], from the pair that loggedIn returns,
     * and hands back the page body without checking the status.
     */
    private static String body(String path, String form, String[] cookie) throws Exception {
        return TestSite.postForm(path, cookie[1], form).body;
    }

    /**
     * Looks the item up by integer key with a null context, so the read-back bypasses the console
     * session; deleteItem relies on a deleted id throwing ResourceException here.
     */
    private static IItem item(int id) throws Exception {
        return TestSite.ms().getItem(null, new ItemKey(id));
    }

    /**
     * Name of the item's workflow status, e.g. "Review" after item 41 is signed off.
     */
    private static String status(int id) throws Exception {
        return item(id).getTypeStatus().getStatus().getName();
    }

    @Test
    public void columnsAndSorting() throws Exception {
        String[] c = loggedIn("writer");
        // column0 and column3 turn on Name and Version, so the header lists just those two; the
        // togglecolumn post on 0 then removes Name.
        String page = body("/cmc", "cmcaction=columns&column0=on&column3=on&frompage=ms-browse", c);
        assertTrue(page, page.contains("Columns: Name, Version<"));
        page = body("/cmc", "cmcaction=togglecolumn&colnumber=0&frompage=ms-browse", c);
        assertTrue(page, page.contains("Columns: Version<"));
        page = body("/cmc", "view=ms-browse&sortby=3", c);
        assertTrue(page, page.contains("Sorted on Version, ascending"));
        // The same sortby sent twice flips the order: the first post sorts Version ascending, the
        // repeat on the same column sorts it descending.
        page = body("/cmc", "view=ms-browse&sortby=3", c);
        assertTrue(page, page.contains("Sorted on Version, descending"));
    }

    @Test
    public void savedSearches() throws Exception {
        String[] c = loggedIn("editor");
        // searchselector=1 loads saved search 1 into the session; the redosearch posts that follow
        // modify this current search.
        String page = body("/cmc", "cmcaction=refinesearch&searchselector=1", c);
        assertTrue(page, page.contains("Saved search: Articles"));
        page = body("/cmc", "cmcaction=redosearch&sortColumn=2&descending=1", c);
        assertTrue(page, page.contains("Sort: status descending"));
        // With the type filter set to 1 the result list keeps First story and drops Logo.
        page = body("/cmc", "cmcaction=redosearch&filteraltered=type&filter_type=1", c);
        assertTrue(page, page.contains("Types: [1]") && page.contains("<li>First story</li>") && !page.contains("<li>Logo</li>"));

        // saveaction=save writes the loaded search 1 back under the new name, and global=on makes
        // it public, as the reload below shows by Public and the kept type filter.
        page = body("/cmc", "cmcaction=savesearch&saveaction=save&name=Renamed&description=Sorted&global=on", c);
        assertTrue(page, page.contains(text("searchSaved", "Renamed")));
        page = body("/cmc", "cmcaction=refinesearch&searchselector=1", c);
        assertTrue(page, page.contains("Saved search: Renamed") && page.contains("Public") && page.contains("Types: [1]"));

        // saveaction=create stores a new search, which is fetched back as selector 2.
        page = body("/cmc", "cmcaction=savesearch&saveaction=create&name=Mine&description=", c);
        assertTrue(page, page.contains(text("searchSaved", "Mine")));
        assertTrue(body("/cmc", "cmcaction=refinesearch&searchselector=2", c).contains("Saved search: Mine"));
        // private: another user cannot fetch it
        page = body("/cmc", "cmcaction=refinesearch&searchselector=2", loggedIn("writer"));
        assertTrue(page, page.contains(text("searchFail", "2")));

        // Deleting reports through the same searchSaved message with the deleted name, and
        // afterwards selector 2 no longer loads.
        page = body("/cmc", "cmcaction=deletesearch&searchselector=2", c);
        assertTrue(page, page.contains(text("searchSaved", "Mine")));
        assertTrue(body("/cmc", "cmcaction=refinesearch&searchselector=2", c).contains(text("searchFail", "2")));
        // A name of "+", a single space once form-decoded, is refused.
        page = body("/cmc", "cmcaction=savesearch&saveaction=create&name=+&description=", c);
        assertTrue(page, page.contains(TEXT.getString("searchSaveFailed")));
    }

    @Test
    public void itemFilter() throws Exception {
        String[] c = loggedIn("writer");
        // filter_author=0 comes back as author null while type 1 and status 2 are kept, so 0 reads
        // as no author filter.
        String page = body("/cmc", "cmcaction=itemfilter&filter_type=1&filter_author=0&filter_status=2&filter_view=Standard&frompage=ms-browse", c);
        assertTrue(page, page.contains("Filter: type 1, author null, status 2, view Standard"));
        // reset=yes clears all four filter values.
        page = body("/cmc", "cmcaction=itemfilter&reset=yes&frompage=ms-browse", c);
        assertTrue(page, page.contains("Filter: type null, author null, status null, view null"));
        // the code needs the three filter fields
        page = body("/cmc", "cmcaction=itemfilter&frompage=ms-browse", c);
        // The missing fields end in the console's internal-error message rather than in an
        // exception reaching the test.
        assertTrue(page, page.contains(TEXT.getString("internalError")));
    }

    @Test
    public void siteChooserSwitchesSiteAndDropsTheTreeAndTheEditItem() throws Exception {
        String[] c = loggedIn("writer");
        HttpSession session = TestSite.session(c[1]);
        // An edit item in the session plus an entry for this session in the lock table set up an
        // item that is being edited when the site changes.
        session.setAttribute("com_brimeria_cmc_editItem", item(42));
        // The lock table is a Map held as a servlet-context attribute and keyed by session id, so
        // all sessions share it.
        Map locked = (Map) TestSite.context().getAttribute("com.brimeria.cmc.lockeditems");
        locked.put(session.getId(), item(42));
        // Builds the tree for the first site, so the switch below can be shown to drop it.
        assertTrue(body("/cmc", "cmcaction=sitetree", c).contains(">localhost:8080</li>"));
        // siteindex=1 picks the second available site, Intranet; loggedIn put index 0 in the
        // session.
        String page = body("/cmc", "cmcaction=sitechooser&siteindex=1", c);
        assertTrue(page, page.contains("<h1>Console: Intranet</h1>"));
        // The switch removes both the edit item and this session's lock entry.
        assertEquals(null, session.getAttribute("com_brimeria_cmc_editItem"));
        assertFalse(locked.containsKey(session.getId()));
        // A fresh sitetree post builds for Intranet only, with no localhost node left over.
        page = body("/cmc", "cmcaction=sitetree", c);
        assertTrue(page, page.contains(">intranet:8080</li>"));
        assertFalse(page, page.contains("localhost:8080"));
    }

    private static String node(String page, String name) {
        // Finds the first li whose text is exactly name and returns its data-node id. Name goes
        // into the pattern unquoted, so it must hold no regex metacharacters.
        Matcher m = Pattern.compile("data-node=\"(\\d+)\"[^>]*>" + name + "</li>").matcher(page);
        // Fails the test, with the page as the message, when no such node exists.
        assertTrue(page, m.find());
        return m.group(1);
    }

    @Test
    public void siteTreeOpensBranchesAndMarksBarrenOnes() throws Exception {
        String[] c = loggedIn("writer");
        // newtree=true builds a fresh tree opened only at the host, which is open and active;
        // deeper items such as Draft one are not rendered yet.
        String page = body("/cmc", "cmcaction=sitetree&newtree=true", c);
        // (?s) lets .* run across line breaks in the page.
        assertTrue(page, page.matches("(?s).*class=\"open active\">localhost:8080</li>.*"));
        assertFalse(page, page.contains("Draft one"));
        String desk = node(page, "Desk");
        // Opening Desk (item 40) expands it, and storepos=1 also stores it as the position for
        // later new trees; its children come back closed with data-parent set to Desk's node id.
        page = body("/cmc", "cmcaction=sitetreeupdate&st_node=" + desk + "&st_selectednode=" + desk + "&st_item=40"
            + "&st_hiddenFields=&st_visibleFields=&storepos=1", c);
        assertTrue(page, page.contains("data-parent=\"" + desk + "\" data-id=\"41\" class=\"closed\">Draft one</li>"));
        // The node just opened is marked updated in the response.
        assertTrue(page, page.contains("class=\"open active updated\">Desk</li>"));
        String draft = node(page, "Draft two");
        // Opening Draft two (item 42), which has no children, marks it barren. st_selectednode=-1
        // changes no selection, and listing Desk in st_hiddenFields leaves it closed but still
        // active.
        page = body("/cmc", "cmcaction=sitetreeupdate&st_node=" + draft + "&st_selectednode=-1&st_item=42"
            + "&st_hiddenFields=" + desk + "&st_visibleFields=", c);
        assertTrue(page, page.contains("class=\"closed barren updated\">Draft two</li>"));
        assertTrue(page, page.contains("class=\"closed active\">Desk</li>"));

        // a new tree is built down to the stored position, or to the item in the URL
        page = body("/cmc", "cmcaction=sitetree&newtree=true", c);
        // Desk, the stored position, comes back active but closed.
        assertTrue(page, page.contains("class=\"closed active\">Desk</li>"));
        // Item 43 (Draft three) in the path takes the place of the stored position.
        page = body("/cmc/$1/$43", "cmcaction=sitetree&newtree=true", c);
        assertTrue(page, page.contains("class=\"closed active\">Draft three</li>"));
        // a stored host position is a host, not an item of the same id
        String host = node(page, "localhost:8080");
        // The response is not checked; only the position stored for the next new tree matters.
        body("/cmc", "cmcaction=sitetreeupdate&st_node=" + host + "&st_selectednode=" + host + "&st_item=1"
            + "&st_hiddenFields=&st_visibleFields=&storepos=1", c);
        page = body("/cmc", "cmcaction=sitetree&newtree=true", c);
        assertTrue(page, page.matches("(?s).*class=\"open active\">localhost:8080</li>.*"));
    }

    @Test
    public void siteTreeOpensTheLibraryShelfWithItsOwnChildren() throws Exception {
        String[] c = loggedIn("writer");
        // Switches to the third site, Library, whose shelf item 1300 has child 1301.
        assertTrue(body("/cmc", "cmcaction=sitechooser&siteindex=2", c).contains("<h1>Console: Library</h1>"));
        String shelf = node(body("/cmc", "cmcaction=sitetree&newtree=true", c), "Shelf");
        // Opening Shelf yields child 1301 under Shelf's node id.
        String page = body("/cmc", "cmcaction=sitetreeupdate&st_node=" + shelf + "&st_selectednode=" + shelf + "&st_item=1300"
            + "&st_hiddenFields=&st_visibleFields=", c);
        assertTrue(page, page.contains("data-parent=\"" + shelf + "\" data-id=\"1301\" class=\"closed\">Garden birds</li>"));
    }

    @Test
    public void workflowSignsOffRejectsAndReverts() throws Exception {
        String[] c = loggedIn("writer");
        // Sign-off moves item 41 to Review, and the message names the item and the new status.
        String page = body("/cmc/$1/$41", "cmcaction=workflow&itemaction=signoff&auditnote=ok", c);
        assertTrue(page, page.contains(text("singleSignOffSuccess", "Draft one", "Review")));
        assertEquals("Review", status(41));
        // Reject returns it to Draft.
        page = body("/cmc/$1/$41", "cmcaction=workflow&itemaction=reject&auditnote=no", c);
        assertTrue(page, page.contains(text("singleRejectSuccess", "Draft one", "Draft")));
        assertEquals("Draft", status(41));

        // Reverting item 45 to version 1 copies that version's headline and saves it as a new
        // version, numbered 3, rather than rewinding the count.
        page = body("/cmc/$1/$45", "cmcaction=workflow&itemaction=revert&revertversion=1", c);
        assertTrue(page, page.contains(text("revertSuccess", "Revised story", 1)));
        assertEquals("First thoughts", item(45).getFieldValue("headline"));
        assertEquals(3, item(45).getVersion());

        // A non-numeric revertversion is reported back as given.
        assertTrue(body("/cmc/$1/$45", "cmcaction=workflow&itemaction=revert&revertversion=x", c)
            .contains(text("revertFailNoVersion", "x")));
        // The writer is refused publish, and the message names the action.
        assertTrue(body("/cmc/$1/$45", "cmcaction=workflow&itemaction=publish", c)
            .contains(text("unauthorizedAction", "publish")));
        // Item 44 is Published and offers no sign-off status, so it stays Published.
        page = body("/cmc/$1/$44", "cmcaction=workflow&itemaction=signoff", c);
        assertTrue(page, page.contains(TEXT.getString("noSignOffStatus")));
        assertEquals("Published", status(44));
    }

    @Test
    public void workflowOnSeveralItemsReportsEach() throws Exception {
        // xitem adds item 43 to the path item 42. Each outcome is listed under its own heading: 42
        // signed off to Review, 43 failed because it is user-locked.
        String page = body("/cmc/$1/$42", "cmcaction=workflow&itemaction=signoff&xitem=43", loggedIn("writer"));
        assertTrue(page, page.contains(TEXT.getString("signOffSuccessful") + "<br/><ul><li>'Draft two' to Review"));
        assertTrue(page, page.contains(TEXT.getString("signOffFail") + "<br/><ul><li>'Draft three': " + TEXT.getString("userLocked")));
        // The selection is written back into an itemselection form as hidden xitem inputs.
        assertTrue(page, page.contains("<form name=\"itemselection\"><input type=\"hidden\" name=\"xitem\""));
        assertEquals("Review", status(42));
        assertEquals("Draft", status(43));
    }

    @Test
    public void deleteItem() throws Exception {
        String[] c = loggedIn("writer");
        // After deletion, looking up item 47 must throw.
        String page = body("/cmc/$1/$47", "cmcaction=deleteitem", c);
        assertTrue(page, page.contains(text("itemDeleted", "Doomed story")));
        try {
            item(47);
            fail("item 47 is still there");
        } catch (ResourceException expected) {
        }
        // a locked item stays
        assertTrue(body("/cmc/$1/$43", "cmcaction=deleteitem", c).contains(TEXT.getString("itemDeleteFailed")));
        assertEquals("Draft three", item(43).getFullName());
    }

    @Test
    public void breakLock() throws Exception {
        String[] c = loggedIn("editor");
        // The editor breaks the lock held on item 46.
        String page = body("/cmc/$1/$46", "cmcaction=breaklock", c);
        assertTrue(page, page.contains(text("lockBroken", "Held story")));
        // A fresh lookup runs edit then abandonChanges on item 46, after which a second breaklock
        // reports failure.
        item(46).edit();
        item(46).abandonChanges();
        assertTrue(body("/cmc/$1/$46", "cmcaction=breaklock", c).contains(TEXT.getString("lockBreakFailed")));
    }

    @Test
    public void commitProperties() throws Exception {
        Mediasurface ms = TestSite.ms();
        String[] editor = loggedIn("editor");
        // The two prop_bitmap_searchcriteria values 1 and 4 are combined into one bitmap, stored
        // as 5 (1 | 4 = binary 101).
        String page = body("/cmc", "cmcaction=commitproperties&properties=user&prop_dateformat=yyyy-MM-dd"
            + "&prop_bitmap_searchcriteria=1&prop_bitmap_searchcriteria=4&prop_todolist=ms-todo", editor);
        assertTrue(page, page.contains(text("preferencesSaved", "Eddie Editor")));
        // Reads the stored user data through a fresh login, not from the session's copy.
        Map data = ms.getUser(ms.secureLogin("editor", "secret")).getUserData();
        assertEquals("yyyy-MM-dd", data.get("dateformat"));
        assertEquals("5", data.get("searchcriteria"));
        assertEquals("ms-todo", data.get("ms:todo1"));

        String[] writer = loggedIn("writer");
        // Site access rules need admin rights: the writer's post is refused, and the editor's is
        // saved for the News site.
        String rules = "cmcaction=commitproperties&properties=siteaccessrules&prop_admingroups=grp5&prop_controlledprivs=view3";
        assertTrue(body("/cmc", rules, writer).contains(TEXT.getString("propSaveFail")));
        assertTrue(body("/cmc", rules, editor).contains(text("bb_adminsaved", "News")));
        // After the save, the visitor's first site reports admin rights under the new rules.
        assertTrue(ms.getAvailableSites(ms.secureLogin("visitor", "guest"))[0].getBranchAccessRules().checkAdminRights());

        // Admin properties refuse the writer with notAdministrator as well; the editor's save
        // lands in the cmc-properties set.
        page = body("/cmc", "cmcaction=commitproperties&properties=admin&prop_defsortcol=2", writer);
        assertTrue(page, page.contains(TEXT.getString("propSaveFail")) && page.contains(TEXT.getString("notAdministrator")));
        assertTrue(body("/cmc", "cmcaction=commitproperties&properties=admin&prop_defsortcol=2", editor)
            .contains(TEXT.getString("adminSaved")));
        assertEquals("2", ms.getProperties(null, "cmc-properties").getProperty("defsortcol"));
        // Type icons land in cmc-typeicons, keyed by type name.
        assertTrue(body("/cmc", "cmcaction=commitproperties&properties=admin-icons&prop_Article=article.png", editor)
            .contains(TEXT.getString("iconsSaved")));
        assertEquals("article.png", ms.getProperties(null, "cmc-typeicons").getProperty("Article"));
    }

    @Test
    public void reattachMovesTheItemUnderTheTarget() throws Exception {
        String[] c = loggedIn("writer");
        // Builds the session's tree first, so the check below can see the move reflected in it.
        body("/cmc/$1/$41", "cmcaction=sitetree&newtree=true", c);
        // replace makes the path item 41 the parent of item 48, and the response lists 41's
        // children.
        String page = body("/cmc/$1/$41", "cmcaction=reattach&srcitem=48&maptype=replace", c);
        assertTrue(page, page.contains("<h1>Items under Draft one</h1>"));
        assertTrue(page, page.contains("<li>Mover</li>"));
        assertEquals(41, item(48).getParent().getKey().getIntKey());
        // the session's tree shows it there, and only there
        page = body("/cmc", "view=sitetree", c);
        assertTrue(page, page.contains("data-parent=\"" + node(page, "Draft one") + "\" data-id=\"48\""));
        // Mover appears exactly once in the page, since its first and last index agree.
        assertEquals(page, page.indexOf(">Mover<"), page.lastIndexOf(">Mover<"));

        // "add" keeps the primary parent
        body("/cmc/$1/$44", "cmcaction=reattach&srcitem=48&maptype=add", c);
        // One level under item 44 the first child is Mover, while the primary parent stays 41.
        assertEquals("Mover", item(44).getStructure(1, true).getChildItems()[0].getFullName());
        assertEquals(41, item(48).getParent().getKey().getIntKey());

        // Attaching an item to itself is refused, with both messages shown.
        page = body("/cmc/$1/$41", "cmcaction=reattach&srcitem=41&maptype=replace", c);
        assertTrue(page, page.contains(TEXT.getString("attachNotFound")) && page.contains(TEXT.getString("noSelfAttach")));
    }

    @Test
    public void unassignTemplate() throws Exception {
        String[] c = loggedIn("writer");
        // The edit item in the session is item 48, the item the action is posted for.
        TestSite.session(c[1]).setAttribute("com_brimeria_cmc_editItem", item(48));
        // viewid=2 with jsp=ms-view names the contained record ms-view:2, which is gone
        // afterwards.
        String page = body("/cmc/$1/$48", "cmcaction=unassigntemplate&viewid=2&jsp=ms-view", c);
        assertTrue(page, page.contains("<h1>Mover</h1>"));
        try {
            item(48).getContainedItem("ms-view:2");
            fail("the template record is still assigned");
        } catch (ResourceException expected) {
        }
        // A second unassign finds no record and reports failure.
        page = body("/cmc/$1/$48", "cmcaction=unassigntemplate&viewid=2&jsp=ms-view", c);
        assertTrue(page, page.contains(TEXT.getString("unassignTemplateFailed")));
    }

    @Test
    public void anUnknownActionFallsBackToTheView() throws Exception {
        // The unknown cmcaction is ignored, and the view parameter decides the page.
        String page = body("/cmc", "cmcaction=nonsense&view=ms-browse", loggedIn("writer"));
        assertTrue(page, page.contains("<body class=\"ms-browse\">"));
    }
}
