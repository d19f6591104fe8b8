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

    /** The text with the five HTML-special characters (& < > " ') written as entities; null stays null. */
    public static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Plain text as HTML. With escape, the special characters are escaped first. Line ends (CR LF,
     * CR or LF) are then taken in runs: a run of at least paragraphs line ends (0: none) becomes
     * one paragraph break "\n<p>"; with linebreaks 1 every other line end becomes "<br>\n";
     * linebreaks 2 makes paragraphs of runs of two or more when paragraphs is 0; other line ends
     * stay as they are. With prependPara the result begins with "<p>".
     */
    public static String convertToHtml(String text, boolean escape, int linebreaks, int paragraphs, boolean prependPara) {
        return convertToHtml(text, escape, false, linebreaks, paragraphs, prependPara);
    }

    /** As the five-argument form; with outsideTagsOnly, line ends inside an HTML tag stay as they are. */
    public static String convertToHtml(String text, boolean escape, boolean outsideTagsOnly, int linebreaks, int paragraphs,
        boolean prependPara) {
        String source = (escape ? escapeHtml(text) : text).replace("\r\n", "\n").replace('\r', '\n');
        int paragraphRun = paragraphs > 0 ? paragraphs : linebreaks >= 2 ? 2 : 0;
        StringBuilder out = new StringBuilder(source.length() + 16);
        if (prependPara)
            out.append("<p>");
        boolean inTag = false;
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            if (c != '\n' || (inTag && outsideTagsOnly)) {
                if (c == '<')
                    inTag = true;
                else if (c == '>')
                    inTag = false;
                out.append(c);
                i++;
                continue;
            }
            int run = 0;
            while (i < source.length() && source.charAt(i) == '\n') {
                run++;
                i++;
            }
            if (paragraphRun > 0 && run >= paragraphRun)
                out.append("\n<p>");
            else
                for (int n = 0; n < run; n++)
                    out.append(linebreaks == 1 ? "<br>\n" : "\n");
        }
        return out.toString();
    }
}
