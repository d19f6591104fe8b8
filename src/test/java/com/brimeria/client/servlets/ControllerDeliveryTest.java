/*
 * Requests published pages through the delivery controller and checks the template chosen for the
 * view and the older content served for a version number. It also checks 404 for unknown items,
 * views and versions, and 401 for a protected item.
 */
package com.brimeria.client.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import org.junit.Test;

public class ControllerDeliveryTest {
    @Test
    public void itemsRenderThroughTheirTypeAndViewTemplates() throws Exception {
        Response standard = TestSite.get("/news/story1");
        assertEquals(200, standard.status);
        // Without a view parameter the Standard template is used.
        assertTrue(standard.body, standard.body.contains("<body class=\"Standard\">"));
        assertTrue(standard.body.contains("First story"));
        assertTrue(standard.body.contains("The new bridge opened this morning."));

        Response summary = TestSite.get("/news/story2?view=Summary");
        assertEquals(200, summary.status);
        assertTrue(summary.body, summary.body.contains("<body class=\"Summary\">"));
        assertTrue(summary.body.contains("Second story"));
        assertTrue(summary.body.contains("Market day"));
    }

    @Test
    public void earlierVersionsAreDeliveredByNumber() throws Exception {
        // version=1 shows the older text Market week, while the default request still shows Market
        // day.
        Response first = TestSite.get("/news/story2?version=1&view=Summary");
        assertEquals(first.body, 200, first.status);
        assertTrue(first.body, first.body.contains("Market week"));
        assertTrue(TestSite.get("/news/story2?view=Summary").body.contains("Market day"));
    }

    @Test
    public void unknownItemsViewsAndVersionsAreNotFound() throws Exception {
        assertEquals(404, TestSite.get("/news/story9").status);
        assertEquals(404, TestSite.get("/news/story1?view=Nothing").status);
        assertEquals(404, TestSite.get("/news/story2?version=7").status);
    }

    @Test
    public void protectedItemAsksAnonymousVisitorsToLogIn() throws Exception {
        Response response = TestSite.get("/news/members");
        assertEquals(401, response.status);
        // A Basic challenge with realm Mediasurface asks the client for credentials.
        assertEquals("Basic realm=\"Mediasurface\"", response.header("WWW-Authenticate"));
    }
}
