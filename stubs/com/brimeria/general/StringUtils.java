/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public final class StringUtils {
    private StringUtils() {}

    /** The text without one pair of surrounding double quotes. */
    public static String removeQuotes(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
            return text.substring(1, text.length() - 1);
        return text;
    }

    /** The text with the characters & < > and " written as HTML character references; null stays null. */
    public static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&')
                out.append("&amp;");
            else if (c == '<')
                out.append("&lt;");
            else if (c == '>')
                out.append("&gt;");
            else if (c == '"')
                out.append("&quot;");
            else
                out.append(c);
        }
        return out.toString();
    }

    /**
     * Plain text as HTML: escaped first when escape is set; a run of at least paragraphs line
     * breaks (0: never) starts a new paragraph, a shorter run of at least linebreaks (0: never)
     * becomes that many br elements; prependPara opens the text with a paragraph. With
     * outsideTagsOnly, line breaks inside an HTML tag are left as they are.
     */
    public static String convertToHtml(String text, boolean escape, boolean outsideTagsOnly, int linebreaks, int paragraphs,
        boolean prependPara) {
        if (escape)
            text = escapeHtml(text);
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder out = new StringBuilder(prependPara ? "<p>" : "");
        boolean inTag = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\n' || (inTag && outsideTagsOnly)) {
                if (c == '<')
                    inTag = true;
                else if (c == '>')
                    inTag = false;
                out.append(c);
                continue;
            }
            int run = 0;
            while (i + run < text.length() && text.charAt(i + run) == '\n')
                run++;
            i += run - 1;
            if (paragraphs > 0 && run >= paragraphs) {
                out.append(prependPara ? "</p><p>" : "<p>");
            } else if (linebreaks > 0 && run >= linebreaks) {
                for (int n = 0; n < run; n++)
                    out.append("<br>");
            } else {
                for (int n = 0; n < run; n++)
                    out.append('\n');
            }
        }
        return out.append(prependPara ? "</p>" : "").toString();
    }
}
