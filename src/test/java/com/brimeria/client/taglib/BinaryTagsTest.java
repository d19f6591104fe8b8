/*
 * Drives the binary tags through JSP test pages. binary-edit.jsp renders an upload form and takes
 * multipart POSTs, binary-show.jsp lists the stored file's metadata and its manipulation links,
 * and binary-mistakes.jsp raises each misuse. Multipart bodies are built by hand with the boundary
 * XyZ and sent with the session cookie from the form page, so each POST reaches the same editing
 * session. The image helper follows an img link from a page and decodes what the link returns.
 */
package com.brimeria.client.taglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.Test;

/** The binary tags through the test pages binary-*.jsp in src/test/webapp/tags. */
public class BinaryTagsTest {
    @Test
    public void uploadedFileIsStreamedAndItsMetadataShown() throws Exception {
        // Fetching the form page sets the session cookie that the later requests reuse.
        Response form = TestSite.get("/tags/binary-edit.jsp");
        assertEquals(form.body, 200, form.status);
        String body = form.body;
        assertTrue(body, body.contains("enctype=\"multipart/form-data\""));
        // the preview's envelope and snippets around the file field named by formKey
        assertTrue(body.contains("<div class=\"binaryPreview\">\n<input type=\"file\" name=\"binary\" onchange=\"if (this.files"));
        assertTrue(body.contains("onerror=\"this.hidden = true;\"/> <a href=\"#\" onclick=\"window.open(document.images.binaryPreview.src); return false;\">Open</a>\n</div>"));
        String session = TestSite.cookie(form);

        // a file goes in the field that formKey names, and no other
        Response wrongField = TestSite.request("POST", "/tags/binary-edit.jsp", ("--XyZ\r\nContent-Disposition: form-data; "
            + "name=\"file\"; filename=\"a.png\"\r\n\r\nxx\r\n--XyZ--\r\n").getBytes(StandardCharsets.US_ASCII),
            "Content-Type", "multipart/form-data; boundary=XyZ", "Cookie", session);
        // A file in the wrong field is answered with a message naming both fields, not with an
        // error status.
        assertTrue(wrongField.body, wrongField.body.contains("A file was sent in the field file; files go in the field binary."));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 30x12 RGB PNG made in memory; its dimensions and byte count are the values the
        // show page must report.
        ImageIO.write(new BufferedImage(30, 12, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream post = new ByteArrayOutputStream();
        post.write(("--XyZ\r\nContent-Disposition: form-data; name=\"binary\"; filename=\"new.png\"\r\n"
            + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        post.write(png.toByteArray());
        // A second part, itemTagSubmit=Upload, submits the form together with the file part.
        post.write(("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"itemTagSubmit\"\r\n\r\nUpload\r\n--XyZ--\r\n")
            .getBytes(StandardCharsets.US_ASCII));
        Response saved = TestSite.request("POST", "/tags/binary-edit.jsp", post.toByteArray(),
            "Content-Type", "multipart/form-data; boundary=XyZ", "Cookie", session);
        // A saved upload redirects to the item's URL.
        assertEquals(saved.body, 302, saved.status);
        assertTrue(saved.header("Location"), saved.header("Location").endsWith("/upload.png"));

        Response fetched = TestSite.get("/upload.png");
        assertArrayEquals(png.toByteArray(), fetched.bytes);
        // The bytes fetched back equal the upload exactly, and the replaced binary carries version
        // 1.2.
        assertEquals("\"1.2\"", fetched.header("Etag"));

        Response shown = TestSite.get("/tags/binary-show.jsp");
        assertEquals(shown.body, 200, shown.status);
        // The show page renders the metadata twice, once as a definition list and once as a custom
        // list; both must report 30x12 and the PNG's byte count.
        assertTrue(shown.body, shown.body.contains("<dl class=\"binaryMetadata\"><dt>contentType</dt><dd>image/png</dd>"
            + "<dt>contentLength</dt><dd>" + png.size() + "</dd><dt>width</dt><dd>30</dd><dt>height</dt><dd>12</dd></dl>"));
        assertTrue(shown.body.contains("<ul><li>contentType: image/png</li><li>contentLength: " + png.size()
            + "</li><li>width: 30</li><li>height: 12</li></ul>"));

        // the default bodies: the file field with the update text, then the preview in its envelope
        Response defaults = TestSite.get("/tags/binary-edit.jsp?defaults=true", "Cookie", session);
        assertTrue(defaults.body, defaults.body.contains("<input type=\"file\" name=\"binary\"/><span class=\"update\">"
            + "Choose a file to replace the current one.</span>\n<div class=\"binaryPreview\"><img name=\"binaryPreview\""));
    }

    @Test
    public void manipulationUrlsAreAnsweredWithTheChangedImage() throws Exception {
        Response page = TestSite.get("/tags/binary-show.jsp");
        assertEquals(page.body, 200, page.status);
        // The half link returns a 20-wide image, half of the 40-wide banner.
        assertEquals(20, image(page.body, "half").getWidth());
        // cut a 20x20 square from the 40x20 banner, then fit it into 8x4 keeping its ratio
        BufferedImage cut = image(page.body, "cut");
        // The 20x20 cut is fitted into 8x4 with its ratio kept, so the height of 4 limits it and
        // the result is 4x4.
        assertEquals(4, cut.getWidth());
        assertEquals(4, cut.getHeight());
    }

    private static BufferedImage image(String page, String imgClass) throws Exception {
        // Finds the img by its class and keeps the path after the host that the tags write into
        // links.
        Matcher src = Pattern.compile("<img class=\"" + imgClass + "\" src=\"//localhost:8080([^\"]*)\"").matcher(page);
        assertTrue(page, src.find());
        // The page escapes & as &amp; inside the src attribute, so it is turned back before the
        // path is requested.
        Response image = TestSite.get(src.group(1).replace("&amp;", "&"));
        assertEquals(src.group(1), "image/png", image.header("Content-Type"));
        return ImageIO.read(new ByteArrayInputStream(image.bytes));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        assertMistake("bigScale", "The value big is not a decimal number of at least 0.");
        assertMistake("binaryOnDisplay", "This tag can only be used when adding or editing an item.");
        assertMistake("metadataBody", "The body attribute of this tag can only be default.");
    }

    /**
     * Each case selects one misuse on binary-mistakes.jsp, and TestSite.assertFails is given the
     * message that must appear.
     */
    private static void assertMistake(String mistake, String message) throws Exception {
        TestSite.assertFails("/tags/binary-mistakes.jsp?case=" + mistake, message);
    }
}
