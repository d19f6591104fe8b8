/* Stand-in for the content server: gists and themes computed from an item's data. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ValidIndexValue;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Scopes: 1 the item's name, 2 each field, anything else the item's free text. */
final class ItemDigest {
    private ItemDigest() {}

    /**
     * The leading words of the name, of each field, or of all the fields' text: numParagraphs
     * paragraphs (lines; 0: all), then maxPercent of their words (0: all; at least one word).
     * Paragraphs stay apart (a blank line between them) when showParagraphs is set.
     */
    static IGist[] gists(StoredItem item, boolean showParagraphs, int numParagraphs, int maxPercent, int scope, IFieldDef[] fields)
            throws AuthorizationException, ResourceException {
        List<IGist> gists = new ArrayList<IGist>();
        List<IFieldDef> defs = fieldDefs(item, fields);
        if (scope == 1) {
            addGist(gists, item.fullName, showParagraphs, numParagraphs, maxPercent, 1, null);
        } else if (scope == 2) {
            for (IFieldDef def : defs)
                addGist(gists, item.fields.get(def.getVariableName()), showParagraphs, numParagraphs, maxPercent, 2, def);
        } else {
            StringBuilder text = new StringBuilder();
            for (IFieldDef def : defs)
                if (item.fields.get(def.getVariableName()) != null)
                    text.append(text.length() == 0 ? "" : "\n").append(item.fields.get(def.getVariableName()));
            addGist(gists, text.toString(), showParagraphs, numParagraphs, maxPercent, 4, null);
        }
        return gists.toArray(new IGist[gists.size()]);
    }

    private static void addGist(List<IGist> gists, String text, boolean showParagraphs, int numParagraphs, int maxPercent,
            int scope, IFieldDef field) {
        if (text == null || text.trim().length() == 0)
            return;
        List<String[]> paragraphs = new ArrayList<String[]>();
        int words = 0;
        for (String line : text.split("\n")) {
            if (line.trim().length() == 0)
                continue;
            if (numParagraphs > 0 && paragraphs.size() == numParagraphs)
                break;
            String[] split = line.trim().split("\\s+");
            paragraphs.add(split);
            words += split.length;
        }
        int keep = maxPercent > 0 ? Math.max(1, words * maxPercent / 100) : words;
        StringBuilder gist = new StringBuilder();
        for (String[] paragraph : paragraphs) {
            if (keep == 0)
                break;
            if (gist.length() > 0)
                gist.append(showParagraphs ? "\n\n" : " ");
            for (int i = 0; i < paragraph.length && keep > 0; i++, keep--)
                gist.append(i == 0 ? "" : " ").append(paragraph[i]);
        }
        gists.add(new Gist(gist.toString(), scope, field));
    }

    /**
     * The index values that the item and the items above it (up the primary bindings) carry,
     * weighted by how many of them carry each, heaviest first; scope 1 keeps those that the
     * item's name mentions, scope 2 those that a field mentions (with the first such field).
     * Full themes have the value's index as their parent. numThemes: at most so many (0: all).
     */
    static ITheme[] themes(StoredItem item, boolean showFullThemes, int numThemes, int scope, IFieldDef[] fields)
            throws AuthorizationException, ResourceException {
        final Map<ValidIndexValue, Integer> weights = new LinkedHashMap<ValidIndexValue, Integer>();
        Map<ValidIndexValue, StoredIndex> owners = new LinkedHashMap<ValidIndexValue, StoredIndex>();
        for (StoredItem at = item; at != null; at = at.getParent()) {
            for (Map.Entry<Integer, List<ValidIndexValue>> e : at.indexValues.entrySet()) {
                for (ValidIndexValue value : e.getValue()) {
                    Integer weight = weights.get(value);
                    weights.put(value, weight == null ? 1 : weight + 1);
                    owners.put(value, item.content.indexes.get(e.getKey()));
                }
            }
        }
        List<ValidIndexValue> values = new ArrayList<ValidIndexValue>(weights.keySet());
        Collections.sort(values, (a, b) -> weights.get(b) - weights.get(a));
        List<IFieldDef> defs = fieldDefs(item, fields);
        List<ITheme> themes = new ArrayList<ITheme>();
        for (ValidIndexValue value : values) {
            if (numThemes > 0 && themes.size() == numThemes)
                break;
            IFieldDef field = null;
            if (scope == 1 && !mentions(item.fullName, value.validValue))
                continue;
            if (scope == 2) {
                for (IFieldDef def : defs) {
                    if (mentions(item.fields.get(def.getVariableName()), value.validValue)) {
                        field = def;
                        break;
                    }
                }
                if (field == null)
                    continue;
            }
            int weight = weights.get(value);
            ITheme[] parents = showFullThemes
                ? new ITheme[] {new Theme(owners.get(value).name, weight, scope, null, new ITheme[0])} : new ITheme[0];
            themes.add(new Theme(value.validValue, weight, scope, field, parents));
        }
        return themes.toArray(new ITheme[themes.size()]);
    }

    private static boolean mentions(String text, String word) {
        return text != null && text.toLowerCase(Locale.ENGLISH).contains(word.toLowerCase(Locale.ENGLISH));
    }

    /** The fields asked for, else the type's searchable fields. */
    private static List<IFieldDef> fieldDefs(StoredItem item, IFieldDef[] fields) {
        List<IFieldDef> defs = new ArrayList<IFieldDef>();
        if (fields != null) {
            for (IFieldDef field : fields)
                defs.add(field);
        } else {
            for (StoredFieldDef def : item.type.fieldDefs)
                if (def.searchable)
                    defs.add(def);
        }
        return defs;
    }

    static final class Gist implements IGist {
        private final String gist;
        private final int scope;
        private final IFieldDef field;

        Gist(String gist, int scope, IFieldDef field) {
            this.gist = gist;
            this.scope = scope;
            this.field = field;
        }

        public String getGist() {
            return gist;
        }

        public int getScope() {
            return scope;
        }

        public IFieldDef getFieldDefinition() {
            return field;
        }
    }

    static final class Theme implements ITheme {
        private final String theme;
        private final int weight;
        private final int scope;
        private final IFieldDef field;
        private final ITheme[] parents;

        Theme(String theme, int weight, int scope, IFieldDef field, ITheme[] parents) {
            this.theme = theme;
            this.weight = weight;
            this.scope = scope;
            this.field = field;
            this.parents = parents;
        }

        public String getTheme() {
            return theme;
        }

        public int getWeight() {
            return weight;
        }

        public int getScope() {
            return scope;
        }

        public IFieldDef getFieldDefinition() {
            return field;
        }

        public ITheme[] getParents() {
            return parents;
        }
    }
}
