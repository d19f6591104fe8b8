/*
 * Exercises the text, in-situ editing and mail tags by requesting pages through TestSite and
 * checking fragments of the returned body, and checks the files that mail writes into a temporary
 * folder. The mail test points the system property mediasurface.mail at that folder and clears it
 * in a finally block, so later tests do not inherit it.
 */
package com.brimeria.client.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimeria.client.TestSite;
import com.brimeria.client.TestSite.Response;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

/** Text processing, output mode for in-situ editing and mail, through JSP pages. */
public class TextMailTagsTest {
    /**
     * Each div on text.jsp holds one tag variant, so each contains check covers one case
     * independently of the others.
     */
    @Test
    public void textIsEscapedConvertedAndShownOnlyWhenItsExpressionHolds() throws Exception {
        Response page = TestSite.get("/tags/text.jsp");
        // The body is the failure message, so a non-200 status prints the page that explains it.
        assertEquals(page.body, 200, page.status);
        String body = page.body;
        assertTrue(body, body.contains("<div class=\"escaped\">Fish &amp; &quot;chips&quot; &lt;b&gt;</div>"));
        // In line mode each newline becomes a br followed by the newline, so the blank line
        // between two and three leaves a br on its own.
        assertTrue(body.contains("<div class=\"lines\">one<br>\ntwo<br>\n<br>\nthree</div>"));
        assertTrue(body.contains("<div class=\"paras\"><p>one\ntwo\n<p>three</div>"));
        // txtProcess by default escapes, breaks single lines and makes paragraphs of blank lines.
        assertTrue(body.contains("<div class=\"processed\">a&lt;b<br>\nc\n<p>d</div>"));
        // With prependpara the first paragraph also opens with p, unlike the paras case, where
        // only the text after the blank line does.
        assertTrue(body.contains("<div class=\"prepended\"><p>x\n<p>y</div>"));
        assertTrue(body.contains("<div class=\"shown\">Note: Mind the gap</div>"));
        // The none, blank and nullText cases must render nothing at all between the div tags.
        assertTrue(body.contains("<div class=\"none\"></div>"));
        assertTrue(body.contains("<div class=\"blank\"></div>"));
        assertTrue(body.contains("<div class=\"nullText\"></div>"));
        assertTrue(body.contains("<div class=\"blankShown\">[ ]</div>"));
    }

    @Test
    public void inSituMarkupOnlyWhereContentTypeAndModeAllowIt() throws Exception {
        // The second and third arguments set ms-in-situ-editing to true for this request only.
        Response page = TestSite.get("/notice", "ms-in-situ-editing", "true");
        assertEquals(page.body, 200, page.status);
        // The title is marked text/plain, the footer comes after inSitu mode="false".
        assertTrue(page.body, page.body.contains("<title>Closed on Monday</title>"));
        // Only the heading gets the span with the item's full name and id 1400, because it is
        // neither text/plain nor after mode="false".
        assertTrue(page.body.contains("<h1><span mstagname='itemfullname' itemid='1400'>Closed on Monday</span></h1>"));
        assertTrue(page.body.contains("<p class=\"footer\">End of notice: Closed on Monday</p>"));
        assertTrue(page.body.contains("<div class=\"text\"><p>The office is closed on Monday.\n"
            + "Calls go to the desk &amp; the &quot;answer phone&quot;.\n<p>We open again on Tuesday.</div>"));
        assertTrue(page.body.contains("<p class=\"note\">Note: Bring your card.</p>"));

        // Without the editing flag the same heading renders with no markup.
        Response plain = TestSite.get("/notice");
        assertTrue(plain.body, plain.body.contains("<h1>Closed on Monday</h1>"));
    }

    @Test
    public void mailGoesToTheMailFolderAndBadAddressesAreShownOrThrown() throws Exception {
        File folder = Files.createTempDirectory("mail").toFile();
        System.setProperty("mediasurface.mail", folder.getPath());
        try {
            // The %20 decodes to a space, so the To header keeps the comma-space form seen below.
            Response page = TestSite.get("/tags/mail.jsp?to=ed@example.com,%20sub@example.org&story=story1");
            assertEquals(page.body, 200, page.status);
            // The body becomes the message, not part of the page.
            assertFalse(page.body, page.body.contains("was updated"));
            File[] mails = folder.listFiles();
            assertEquals(1, mails.length);
            // The headers end in CRLF and a blank line separates them from the body.
            assertEquals("From: web@example.com\r\nTo: ed@example.com, sub@example.org\r\nSubject: Changed\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\nThe story story1 was updated.",
                new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8));

            // Without throwError a bad address is reported inline, with an HTML comment naming the
            // exception, and the page goes on to Done.
            Response shown = TestSite.get("/tags/mail.jsp?to=ed.example.com");
            assertEquals(200, shown.status);
            assertTrue(shown.body, shown.body.contains("The mail from web@example.com to ed.example.com could not be sent: "
                + "an address is not valid.\n<!-- AddressException sending message. Error: Not a mail address for the recipient: "
                + "ed.example.com --> \n<p>Done</p>"));
            TestSite.assertFails("/tags/mail.jsp?to=ed.example.com&throwError=true", "The mail from web@example.com to ed.example.com has a bad address");
            // Still one file: neither bad-address request wrote a message.
            assertEquals(1, folder.listFiles().length);
        } finally {
            System.clearProperty("mediasurface.mail");
        }
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        assertMistake("outside", "The conditionalExp tag must be placed inside the txtConditional tag.");
        assertMistake("prependpara", "The attribute prependpara must be true or false, not maybe.");
        assertMistake("mode", "The attribute Mode must be true or false, not maybe.");
    }

    /**
     * Each mistake name selects one case of text-mistakes.jsp, which must fail with exactly that
     * message.
     */
    private static void assertMistake(String mistake, String message) throws Exception {
        TestSite.assertFails("/tags/text-mistakes.jsp?case=" + mistake, message);
    }
}
