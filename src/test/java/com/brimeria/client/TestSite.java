package com.brimeria.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import javax.servlet.ServletContext;

import org.apache.tomcat.InstanceManager;
import org.junit.Assert;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The example webapp in embedded Jetty, started once for all tests. As the controller does once
 * its licence check has passed, a connected stand-in server is put into the context as "ms".
 * Requests name the example host (localhost:8080) in their Host header.
 * The system property webanalytics.url, set before the content file is read, points the example
 * host's analytics server at the stand-in in this webapp.
 */
public final class TestSite {
    public static final String HOST = "localhost:8080";
    private static Mediasurface ms;
    private static WebAppContext webapp;
    private static int port;
    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

    private TestSite() {}

    public static synchronized Mediasurface ms() throws Exception {
        if (ms == null) {
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
            Server server = new Server(0);
            ServerConnector connector = (ServerConnector) server.getConnectors()[0];
            connector.open();
            port = connector.getLocalPort();
            System.setProperty("webanalytics.url", "http://127.0.0.1:" + port + "/analytics");
            Mediasurface connected = new Mediasurface();
            connected.init("//localhost/", null);
            webapp = new WebAppContext();
            webapp.setContextPath("/");
            // The site, and over it the test pages (src/test/webapp) that connect and log in by tag.
            webapp.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "src/test/webapp"}));
            webapp.setParentLoaderPriority(true);
            webapp.setThrowUnavailableOnStartupException(true);
            webapp.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
            webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*jstl[^/]*\\.jar$");
            webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
            webapp.addBean(new ServletContextHandler.Initializer(webapp, new JettyJasperInitializer()));
            webapp.setAttribute("ms", connected);
            webapp.addServlet("com.brimeria.client.servlets.DynamoPipelineExample", "/dynamo/*");
            webapp.getSessionHandler().addEventListener(new HttpSessionListener() {
                public void sessionCreated(HttpSessionEvent e) {
                    sessions.put(e.getSession().getId(), e.getSession());
                }

                public void sessionDestroyed(HttpSessionEvent e) {
                    sessions.remove(e.getSession().getId());
                }
            });
            server.setHandler(webapp);
            server.start();
            ms = connected;
        }
        return ms;
    }

    public static ServletContext context() throws Exception {
        ms();
        return webapp.getServletContext();
    }

    /** Sets a property of the example host in the running server; returns the old value. */
    public static String setHostProperty(String name, String value) throws Exception {
        return ((StoredHost) ms().getHost(null, HOST)).properties.put(name, value);
    }

    /** The live session of a session cookie as {@link #cookie} gives it ("JSESSIONID=..."), or null. */
    public static HttpSession session(String cookie) {
        String value = cookie.substring(cookie.indexOf('=') + 1);
        int dot = value.indexOf('.');
        return sessions.get(dot < 0 ? value : value.substring(0, dot));
    }

    /** A response as the browser sees it. */
    public static final class Response {
        public int status;
        public Map<String, List<String>> headers;
        public String body;
        public byte[] bytes;

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (name.equalsIgnoreCase(e.getKey()))
                    return e.getValue().get(0);
            return null;
        }
    }

    /** Requests path; headers are name, value pairs; body null for none. */
    public static Response request(String method, String path, byte[] body, String... headers) throws Exception {
        ms();
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        http.setInstanceFollowRedirects(false);
        http.setReadTimeout(60000);
        http.setRequestMethod(method);
        http.setRequestProperty("Host", HOST);
        for (int i = 0; i < headers.length; i += 2)
            http.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            http.setDoOutput(true);
            OutputStream out = http.getOutputStream();
            out.write(body);
            out.close();
        }
        Response response = new Response();
        response.status = http.getResponseCode();
        response.headers = http.getHeaderFields();
        InputStream in = response.status >= 400 ? http.getErrorStream() : http.getInputStream();
        response.bytes = in == null ? new byte[0] : readAll(in);
        response.body = new String(response.bytes, StandardCharsets.UTF_8);
        return response;
    }

    public static Response get(String path, String... headers) throws Exception {
        return request("GET", path, null, headers);
    }

    /** The session cookie ("JSESSIONID=...") that the page set. */
    public static String cookie(Response page) {
        return page.header("Set-Cookie").split(";")[0];
    }

    /** Posts a url-encoded form from the page at path, as {@link #post} does. */
    public static Response postForm(String path, String cookie, String form) throws Exception {
        return post(path, cookie, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    /** Posts body from the page at path, as the browser does: in the session (none if cookie is null), with the page as Referer. */
    public static Response post(String path, String cookie, String contentType, byte[] body) throws Exception {
        String referer = "http://" + HOST + path;
        if (cookie == null)
            return request("POST", path, body, "Content-Type", contentType, "Referer", referer);
        return request("POST", path, body, "Content-Type", contentType, "Cookie", cookie, "Referer", referer);
    }

    /** Asserts that the page fails (500) with the message. */
    public static void assertFails(String path, String message) throws Exception {
        Response page = get(path);
        Assert.assertEquals(500, page.status);
        Assert.assertTrue(page.body, page.body.contains(message));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
