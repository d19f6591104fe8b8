/*
 * Checks the pipeline servlet, which passes a request on again under the controller path prefix
 * when the next servlet answers 404 for the configured J2EE application. One test goes end to end
 * through TestSite. The others build the pipeline directly, with a Recorder as the next servlet
 * and inert proxies under the Dynamo request and response, so the recorded path infos show each
 * pass. Start-up needs both the application name and a non-blank prefix. After a failed start, a
 * request still passes on once, unchanged.
 */
package com.brimeria.client.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import atg.nucleus.ServiceException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.container.WebApplication;
import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import org.junit.Test;

public class DynamoMsPipelineServletTest {
    /** Next servlet: records each path info; serves what is under /site, else 404. */
    static class Recorder extends GenericServlet {
        /**
         * Path info of each call in order, so a second pass shows up as a second entry.
         */
        final List<String> paths = new ArrayList<>();

        public void service(ServletRequest req, ServletResponse res) throws java.io.IOException {
            String path = ((HttpServletRequest) req).getPathInfo();
            paths.add(path);
            // Anything outside /site/ gets 404, which is what makes the pipeline try again under
            // the prefix.
            if (!path.startsWith("/site/"))
                ((HttpServletResponse) res).sendError(404);
        }
    }

    static <T> T inert(Class<T> type) {
        // Dynamic proxy that answers every method with null, giving the Dynamo wrappers a delegate
        // with no container behind it; a method with a primitive return type would fail on that
        // null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> null));
    }

    /** Sends /page of the J2EE application app through the pipeline; returns the response status. */
    static int send(DynamoMsPipelineServlet pipeline, String app) throws Exception {
        DynamoHttpServletRequest request = new DynamoHttpServletRequest(inert(HttpServletRequest.class));
        // The app argument sets the application that the pipeline compares with its configured
        // name.
        request.setWebApplication(new WebApplication("site", app, null));
        request.setPathInfo("/page");
        DynamoHttpServletResponse response = new DynamoHttpServletResponse();
        response.setResponse(inert(HttpServletResponse.class));
        pipeline.service(request, response);
        // Recorder sets 404 through sendError; when no error is sent the status is 200, as the
        // first test expects.
        return response.getStatus();
    }

    @Test
    public void itemTheApplicationDoesNotServeIsHandedToTheController() throws Exception {
        Response response = TestSite.get("/dynamo/story1");
        assertEquals(200, response.status);
        assertTrue(response.body, response.body.contains("The new bridge opened this morning."));
    }

    @Test
    public void onlyA404OfTheNamedApplicationIsPassedOnAgainUnderThePrefix() throws Exception {
        DynamoMsPipelineServlet pipeline = new DynamoMsPipelineServlet();
        Recorder recorder = new Recorder();
        pipeline.setNextServlet(recorder);
        pipeline.setJ2eeAppName("example");
        pipeline.setControllerServletPathPrefix("/site/");
        pipeline.doStartService();

        // For the named application the first pass at /page gets 404, and the second pass at
        // /site/page succeeds.
        assertEquals(200, send(pipeline, "example"));
        assertEquals("[/page, /site/page]", recorder.paths.toString());
        recorder.paths.clear();
        // Another application's 404 comes back as is, with no second pass.
        assertEquals(404, send(pipeline, "other"));
        assertEquals("[/page]", recorder.paths.toString());
    }

    @Test
    public void startFailsWithoutEitherPropertyAndRequestsThenPassUnchanged() throws Exception {
        DynamoMsPipelineServlet pipeline = new DynamoMsPipelineServlet();
        Recorder recorder = new Recorder();
        pipeline.setNextServlet(recorder);
        // A missing application name, and then a blank prefix, each make start-up fail.
        pipeline.setControllerServletPathPrefix("/site");
        assertStartFails(pipeline);
        pipeline.setJ2eeAppName("example");
        pipeline.setControllerServletPathPrefix(" ");
        assertStartFails(pipeline);

        // After the failed starts the pipeline still forwards the request, once and unchanged.
        assertEquals(404, send(pipeline, "example"));
        assertEquals("[/page]", recorder.paths.toString());
    }

    /**
     * Fails the test unless doStartService throws ServiceException.
     */
    static void assertStartFails(DynamoMsPipelineServlet pipeline) {
        try {
            pipeline.doStartService();
            fail("started");
        } catch (ServiceException expected) {
        }
    }
}
