/*
 * Drives the console's transfer pages under /cmc/transfers/$n as a logged-in editor through
 * TestSite. The tests check the licence refusal, the impact report's open, closed and barren
 * nodes, lock breaking, and the pages for transfers that are missing or lack a target server.
 * Expected texts come from ConsoleTest's TEXT bundle, so the checks follow its wording. The static
 * field and the Catcher filter let a test see an exception raised after the page was already sent;
 * the filter is added at run time to the live servlet handler.
 */
package com.brimeria.client.servlets;

import static com.brimeria.client.servlets.ConsoleTest.TEXT;
import static com.brimeria.client.servlets.ConsoleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import java.io.IOException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class TransferDispatcherTest {
    /** What the last console request threw out of the controller, after its response was sent. */
    private static volatile Throwable thrown;

    /** Records what the controller throws, which the client cannot see once the page is sent, and passes it on. */
    public static class Catcher implements Filter {
        public void init(FilterConfig config) {}

        /**
         * Runs the rest of the chain, stores any Throwable in the volatile field and rethrows it.
         * The client's response is therefore unchanged, and the test thread can read the value
         * once the request returns.
         */
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            try {
                chain.doFilter(request, response);
            } catch (Throwable e) {
                thrown = e;
                throw e;
            }
        }

        public void destroy() {}
    }

    @Test
    public void theLicenceRefusesAssetTransferOutsideTheExemptViews() throws Exception {
        // The Standard view is not exempt, so the controller answers 200 with a status page that
        // names the module the editor lacks.
        Response response = TestSite.get("/cmc/transfers/$1?view=Standard", ConsoleTest.loggedIn("editor"));
        assertEquals(200, response.status);
        assertTrue(response.body, response.body.contains("<body class=\"status\">"));
        assertTrue(response.body.contains("User editor does not have access to the Asset Transfer module"));
    }

    @Test
    public void theImpactReportOpensAndClosesTheNodesOfTheTransfersResources() throws Exception {
        String[] cookie = ConsoleTest.loggedIn("editor");
        // At first only the transfer's root is open: the News node is closed and none of its
        // children are rendered.
        Response report = TestSite.get("/cmc/transfers/$1?view=ms-admin&jsp=impact-report", cookie);
        assertTrue(report.body, report.body.contains("<li class=\"open\">News to live"));
        assertTrue(report.body.contains("<li class=\"closed\">News <a"));
        assertFalse(report.body.contains("First story"));

        // node 1 shows item 10: its dependents are the items bound under it
        String update = "/cmc/transfers/$1?view=ms-admin&cmcaction=impactreportupdate&st_node=1&st_selectednode=1";
        // With no hidden fields and node 1 selected, News opens and each item bound under it
        // appears as a closed node.
        Response opened = TestSite.get(update + "&st_hiddenFields=&st_visibleFields=&st_item=10", cookie);
        assertTrue(opened.body, opened.body.contains("<li class=\"open\">News <a"));
        assertTrue(opened.body.contains("<li class=\"closed\">First story"));
        assertTrue(opened.body.contains("<li class=\"closed\">Members only"));

        // a resource without dependents becomes barren; a hidden node closes
        Response barren = TestSite.get("/cmc/transfers/$1?view=ms-admin&cmcaction=impactreportupdate&st_node=2&st_selectednode=-1"
            + "&st_hiddenFields=1&st_visibleFields=&st_item=20", cookie);
        // Item 20 has nothing under it, so node 2 turns barren. Listing 1 in st_hiddenFields
        // closes News again, and its children drop out of the page.
        assertTrue(barren.body, barren.body.contains("<li class=\"barren\">Logo"));
        assertTrue(barren.body.contains("<li class=\"closed\">News <a"));
        assertFalse(barren.body.contains("First story"));
    }

    @Test
    public void breakLockBreaksTheTransfersLockOnce() throws Exception {
        String[] cookie = ConsoleTest.loggedIn("editor");
        // The first breaklock succeeds and names the transfer; the second finds no lock and shows
        // the failure text.
        Response broken = TestSite.get("/cmc/transfers/$1?view=ms-admin&cmcaction=breaklock", cookie);
        assertTrue(broken.body, broken.body.contains(text("lockBroken", "News to live")));
        Response again = TestSite.get("/cmc/transfers/$1?view=ms-admin&cmcaction=breaklock", cookie);
        assertTrue(again.body, again.body.contains(TEXT.getString("lockBreakFailed")));
    }

    @Test
    public void aTransferThatCannotBeFoundOrReadLeavesItsPage() throws Exception {
        String[] cookie = ConsoleTest.loggedIn("editor");
        Response found = TestSite.get("/cmc/transfers/$1?view=ms-properties", cookie);
        assertTrue(found.body, found.body.contains("<h2>Transfer News to live</h2>"));

        // An unknown transfer number gives a page about the missing transfer, not an error status.
        Response missing = TestSite.get("/cmc/transfers/$99?view=ms-admin", cookie);
        assertTrue(missing.body, missing.body.contains("Missing transfer?"));

        // transfer 2 names no target server: a configuration fault, sent to the administration page once
        ContextHandler handler = ((ContextHandler.Context) TestSite.context()).getContextHandler();
        ((ServletContextHandler) handler).getServletHandler().addFilterWithMapping(new FilterHolder(Catcher.class), "/cmc/transfers/*",
            FilterMapping.REQUEST);
        // The field is static and shared by every request, so it is cleared here; a value left by
        // an earlier request then cannot decide the check.
        thrown = null;
        Response unconfigured = TestSite.get("/cmc/transfers/$2?view=ms-properties", cookie);
        // The fault is handled inside the controller: the client gets the administration page with
        // status 200 and no transfer heading, and the null field shows that nothing escaped.
        assertEquals(200, unconfigured.status);
        assertTrue(unconfigured.body, unconfigured.body.contains("<h1>Asset transfer administration</h1>"));
        assertFalse(unconfigured.body.contains("<h2>"));
        assertEquals(null, thrown);
    }
}
