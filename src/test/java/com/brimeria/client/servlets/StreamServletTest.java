/*
 * Exercises item streaming through TestSite, which answers each request and returns a Response
 * holding the status, headers, body text and raw bytes. The tests compare a stored binary with its
 * stream and headers, then check conditional and HEAD requests, image manipulation parameters
 * decoded with ImageIO, XML items rendered as HTML, and POST requests that replace a binary. A
 * successful POST raises the item's version Etag, and later reads of hours.txt in the same run
 * then see the new text.
 */
package com.brimeria.client.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import javax.imageio.ImageIO;
import org.junit.Test;

public class StreamServletTest {
    /**
     * Formats a millisecond time as an HTTP date in GMT, to the whole second. Locale.US keeps the
     * day and month names in English whatever the machine's locale is, so the string can be
     * compared with the server's Last-Modified header.
     */
    private static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /**
     * Fails with the body as its message unless the status is 200, then decodes the bytes.
     * ImageIO.read returns null for bytes it cannot decode, so a wrong format shows up as a
     * NullPointerException in the caller.
     */
    private static BufferedImage image(Response response) throws Exception {
        assertEquals(response.body, 200, response.status);
        return ImageIO.read(new ByteArrayInputStream(response.bytes));
    }

    @Test
    public void binaryItemStreamsWithCacheHeadersAndAnswersUnchangedAndHead() throws Exception {
        // The file on disk holds the item's binary, so the streamed bytes and the Content-Length
        // must match it byte for byte.
        byte[] stored = Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/content/logo.png"));
        // The item's update time is parsed in the JVM's default zone; httpDate renders it in GMT,
        // and that string must equal Last-Modified.
        long updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-11-01 12:00:00").getTime();
        Response logo = TestSite.get("/logo.png");
        assertEquals(200, logo.status);
        assertArrayEquals(stored, logo.bytes);
        assertEquals("image/png", logo.header("Content-Type"));
        assertEquals(String.valueOf(stored.length), logo.header("Content-Length"));
        // the guest (user -2) gets shared-cache lifetimes: 300 s public, 60 s private
        assertTrue(logo.header("Cache-Control"), logo.header("Cache-Control").matches("s-maxage=[0-9]{1,3}, max-age=[0-9]{1,2}"));
        // The Etag is the quoted version number; the POST test below shows it moving on when the
        // content is replaced.
        assertEquals("\"1.1\"", logo.header("Etag"));
        assertEquals(httpDate(updated), logo.header("Last-Modified"));
        String editor = "Basic " + java.util.Base64.getEncoder().encodeToString("editor:secret".getBytes());
        // An authenticated editor's response is marked private with s-maxage=0, so shared caches
        // drop it, while the browser's lifetime stays at no more than two digits.
        assertTrue(TestSite.get("/logo.png", "Authorization", editor).header("Cache-Control").matches("private, s-maxage=0, max-age=[0-9]{1,2}"));
        assertNotNull(logo.header("Expires"));

        // An If-Modified-Since equal to the update time gives 304, and one second earlier gives
        // 200, because HTTP dates carry only whole seconds.
        assertEquals(304, TestSite.get("/logo.png", "If-Modified-Since", httpDate(updated)).status);
        assertEquals(200, TestSite.get("/logo.png", "If-Modified-Since", httpDate(updated - 1000)).status);
        // a date in the future is ignored
        assertEquals(200, TestSite.get("/logo.png", "If-Modified-Since", httpDate(System.currentTimeMillis() + 3600000)).status);

        // With a null body, TestSite.request sends a bare HEAD. The headers match a GET, including
        // the full file length, but no bytes come back.
        Response head = TestSite.request("HEAD", "/logo.png", null);
        assertEquals(200, head.status);
        assertEquals(String.valueOf(stored.length), head.header("Content-Length"));
        assertEquals("\"1.1\"", head.header("Etag"));
        assertEquals(0, head.bytes.length);
    }

    @Test
    public void imageManipulationParametersChangeTheImage() throws Exception {
        // With maintainRatio, the 20x20 box holds the image at 20x10, so the source is twice as
        // wide as it is tall; the 80x20 result from scaleX=2 below puts the source at 40x20.
        BufferedImage fitted = image(TestSite.get("/logo.png?imageManipulation=true&pixelsX=20&pixelsY=20&maintainRatio=true"));
        assertEquals(20, fitted.getWidth());
        assertEquals(10, fitted.getHeight());

        // Without maintainRatio, both axes take the requested size, so the height grows from 10 to
        // 20.
        BufferedImage stretched = image(TestSite.get("/logo.png?imageManipulation=true&pixelsX=20&pixelsY=20"));
        assertEquals(20, stretched.getHeight());
        // a missing axis scales by 1
        BufferedImage wide = image(TestSite.get("/logo.png?imageManipulation=yes&scaleX=2"));
        // scaleX=2 doubles 40 to 80 and the missing scaleY leaves 20. This also shows that the
        // value yes turns manipulation on.
        assertEquals(80, wide.getWidth());
        assertEquals(20, wide.getHeight());

        // cut the left (blue) half, halve it, write it as JPEG
        Response jpeg = TestSite.get("/logo.png?imageManipulation=true&uniformScale=0.5"
            + "&cutX=0&cutY=0&cutWidth=20&cutHeight=20&fileFormat=1&compression=0&quality=90");
        // fileFormat=1 switches the output to JPEG, and the 20x20 cut halved by uniformScale=0.5
        // gives 10x10.
        assertEquals("image/jpeg", jpeg.header("Content-Type"));
        BufferedImage cut = image(jpeg);
        assertEquals(10, cut.getWidth());
        assertEquals(10, cut.getHeight());
        // JPEG is lossy, so the centre pixel is checked with some slack: blue above 0x60 and red
        // below 0x40, not an exact colour.
        int rgb = cut.getRGB(5, 5);
        assertTrue(Integer.toHexString(rgb), (rgb & 0xff) > 0x60 && (rgb >> 16 & 0xff) < 0x40);
    }

    @Test
    public void badManipulationValuesAreIgnored() throws Exception {
        // Each out-of-range value is dropped on its own: scale -1, quality 150 and format 9 leave
        // a PNG, and the image keeps its 40x20 size even with pixelsX=20.
        Response response = TestSite.get("/logo.png?imageManipulation=true&uniformScale=-1&quality=150&fileFormat=9&pixelsX=20");
        BufferedImage image = image(response);
        assertEquals("image/png", response.header("Content-Type"));
        assertEquals(40, image.getWidth());
        assertEquals(20, image.getHeight());
        // without imageManipulation the parameters are not read
        assertEquals(40, image(TestSite.get("/logo.png?imageManipulation=no&uniformScale=0.5")).getWidth());
    }

    @Test
    public void xmlItemsAreShownThroughTheirTypeSheetElseTheViewer() throws Exception {
        // feed.xml is rendered through its type's sheet, whose output lists the entries as li
        // elements.
        Response feed = TestSite.get("/feed.xml");
        assertTrue(feed.body, feed.body.contains("<li>Market day</li>"));

        // about.xml is shown by the viewer as an HTML definition list of its fields, and the
        // response is sent as uncacheable.
        Response about = TestSite.get("/about.xml");
        assertEquals(200, about.status);
        assertTrue(about.header("Content-Type"), about.header("Content-Type").startsWith("text/html"));
        assertTrue(about.body, about.body.contains("<dt>title</dt>"));
        assertTrue(about.body.contains("News from the town, every morning."));
        assertEquals("no-cache, s-maxage=0, max-age=0", about.header("Cache-Control"));
    }

    @Test
    public void postReplacesTheBinaryUnlessToldNotTo() throws Exception {
        // The update header set to false makes the POST answer with the stored text instead of
        // replacing it.
        byte[] hours = "Closed on Sundays.\n".getBytes(StandardCharsets.UTF_8);
        Response read = TestSite.request("POST", "/hours.txt", hours, "Content-Type", "text/plain", "Mediasurface-Update", "false");
        assertEquals("The office is open from 9 to 5.\n", read.body);
        // the type's media type must match exactly
        assertEquals(500, TestSite.request("POST", "/hours.txt", hours, "Content-Type", "text/html").status);
        // Neither refused POST changed the stored version.
        assertEquals("\"1.1\"", TestSite.get("/hours.txt").header("Etag"));

        // A POST with the exact media type replaces the text and moves the Etag from 1.1 to 1.2.
        assertEquals(200, TestSite.request("POST", "/hours.txt", hours, "Content-Type", "text/plain").status);
        Response after = TestSite.get("/hours.txt");
        assertEquals("Closed on Sundays.\n", after.body);
        assertEquals("\"1.2\"", after.header("Etag"));
        // the new update time is held to the millisecond; the HTTP date to the second
        assertEquals(304, TestSite.get("/hours.txt", "If-Modified-Since", after.header("Last-Modified")).status);
    }
}
