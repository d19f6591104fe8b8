/* Stand-in for the content server: reads its content file. Not the real product. */
package com.brimeria.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content file: sections "[kind id]" each followed by "key = value" lines; "#" starts a
 * comment line. A value may go on over the next lines while a line ends with a backslash.
 */
final class ContentFile {
    static final class Section {
        final String kind;
        final int id;
        final Map<String, String> values = new LinkedHashMap<String, String>();

        Section(String kind, int id) {
            this.kind = kind;
            this.id = id;
        }

        String get(String key, String fallback) {
            String value = values.get(key);
            return value == null ? fallback : value;
        }

        /** The values whose keys start with prefix, keyed by the rest of the key. */
        Map<String, String> withPrefix(String prefix) {
            Map<String, String> found = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> e : values.entrySet())
                if (e.getKey().startsWith(prefix))
                    found.put(e.getKey().substring(prefix.length()), e.getValue());
            return found;
        }
    }

    private ContentFile() {}

    static List<Section> read(File file) throws IOException {
        List<Section> sections = new ArrayList<Section>();
        Section current = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            int number = 0;
            while ((line = in.readLine()) != null) {
                number++;
                while (line.endsWith("\\")) {
                    String next = in.readLine();
                    number++;
                    line = line.substring(0, line.length() - 1) + "\n" + (next == null ? "" : next.trim());
                }
                String trimmed = line.trim();
                if (trimmed.length() == 0 || trimmed.startsWith("#"))
                    continue;
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    String[] head = trimmed.substring(1, trimmed.length() - 1).trim().split("\\s+");
                    if (head.length != 2)
                        throw new IOException(file + ":" + number + ": expected [kind id]");
                    current = new Section(head[0], Integer.parseInt(head[1]));
                    sections.add(current);
                    continue;
                }
                int eq = trimmed.indexOf('=');
                if (eq < 0 || current == null)
                    throw new IOException(file + ":" + number + ": expected key = value");
                current.values.put(trimmed.substring(0, eq).trim(), substitute(trimmed.substring(eq + 1).trim()));
            }
        } finally {
            in.close();
        }
        return sections;
    }

    /** Splits a comma list, dropping blanks. */
    static List<String> list(String value) {
        List<String> items = new ArrayList<String>();
        if (value != null)
            for (String part : value.split(","))
                if (part.trim().length() > 0)
                    items.add(part.trim());
        return items;
    }

    /** Replaces each "${name}" whose system property is set by its value. */
    static String substitute(String value) {
        StringBuilder out = new StringBuilder();
        int at = 0;
        for (int start; (start = value.indexOf("${", at)) >= 0;) {
            int end = value.indexOf('}', start);
            if (end < 0)
                break;
            String setting = System.getProperty(value.substring(start + 2, end));
            out.append(value, at, start).append(setting == null ? value.substring(start, end + 1) : setting);
            at = end + 1;
        }
        return out.append(value.substring(at)).toString();
    }
}
