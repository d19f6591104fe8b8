/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.StatusKey;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.datatypes.UserKey;
import java.io.Serializable;
import com.brimeria.datatypes.CollectionKey;
import com.brimeria.datatypes.FieldDefKey;
import com.brimeria.datatypes.GroupKey;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.LocaleKey;
import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.ValidIndexValue;
import com.brimeria.datatypes.ValidIndexValueKey;
import com.brimeria.datatypes.searching.FieldSearchCriterion;
import com.brimeria.datatypes.searching.FreeCriterion;
import com.brimeria.datatypes.searching.ICriterion;
import com.brimeria.datatypes.searching.MimeTypeCriterion;
import com.brimeria.datatypes.searching.NameCriterion;
import com.brimeria.datatypes.searching.XPathCriterion;
import com.brimeria.general.SearchException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The terms of an item search. */
public class ItemSearch implements ISearchInfo, Serializable {
    /** A field the results are sorted on, and the direction. */
    public static class SortOrder implements Serializable {
        public static final SortOrder s_SCORE = new SortOrder("score", false);
        public static final SortOrder s_SCORE_DESCENDING = new SortOrder("score", true);

        private final String field;
        private final boolean descending;

        public SortOrder(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }

        public String getField() {
            return field;
        }

        public boolean isDescending() {
            return descending;
        }

        public static final SortOrder s_AUTHOR = new SortOrder("author", false);
        public static final SortOrder s_AUTHOR_DESCENDING = new SortOrder("author", true);
        public static final SortOrder s_STATUS = new SortOrder("status", false);
        public static final SortOrder s_STATUS_DESCENDING = new SortOrder("status", true);
        public static final SortOrder s_DATE = new SortOrder("updated", false);
        public static final SortOrder s_DATE_DESCENDING = new SortOrder("updated", true);
        public static final SortOrder s_ITEMTYPE = new SortOrder("type", false);
        public static final SortOrder s_ITEMTYPE_DESCENDING = new SortOrder("type", true);
        public static final SortOrder s_NAME = new SortOrder("name", false);
        public static final SortOrder s_NAME_DESCENDING = new SortOrder("name", true);

        /** Sorts on the value of the field, ascending. */
        public static SortOrder createFieldSortOrder(FieldDefKey field) {
            return new SortOrder("field:" + field.getIntKey(), false);
        }
    }

    private SortOrder[] sortOrder;
    private UserKey[] authors;
    private TypeKey[] itemTypes;
    private StatusKey[] statuses;

    public void setSortOrder(SortOrder[] sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setAuthors(UserKey[] authors) {
        this.authors = authors;
    }

    public void setItemType(TypeKey[] itemTypes) {
        this.itemTypes = itemTypes;
    }

    public void setStatuses(StatusKey[] statuses) {
        this.statuses = statuses;
    }

    public SortOrder[] getSortOrder() {
        return sortOrder;
    }

    public UserKey[] getAuthors() {
        return authors;
    }

    public TypeKey[] getItemType() {
        return itemTypes;
    }

    public StatusKey[] getStatuses() {
        return statuses;
    }

    /** A copy whose terms can be changed apart from this one's. */
    ItemSearch copy() {
        ItemSearch copy = new ItemSearch();
        copy.sortOrder = sortOrder == null ? null : sortOrder.clone();
        copy.authors = authors == null ? null : authors.clone();
        copy.itemTypes = itemTypes == null ? null : itemTypes.clone();
        copy.statuses = statuses == null ? null : statuses.clone();
        copy.resultsPerPage = resultsPerPage;
        copy.branch = branch;
        copy.site = site;
        copy.deep = deep;
        copy.additionalSql = additionalSql;
        copy.textSearchType = textSearchType;
        copy.groups = groups == null ? null : groups.clone();
        copy.startDate = startDate == null ? null : (Date) startDate.clone();
        copy.endDate = endDate == null ? null : (Date) endDate.clone();
        copy.maxResults = maxResults;
        copy.indexValues = indexValues == null ? null : indexValues.clone();
        copy.collections = collections == null ? null : collections.clone();
        copy.locales = locales == null ? null : locales.clone();
        copy.criteria.addAll(criteria);
        return copy;
    }

    /** How the words of a text criterion are matched. */
    public static class TextSearchType implements Serializable {
        /** Every word, as a whole word. */
        public static final TextSearchType s_NORMAL = new TextSearchType(0);
        /** The whole phrase, as whole words. */
        public static final TextSearchType s_EXACT = new TextSearchType(1);
        /** Any word, anywhere (also inside longer words). */
        public static final TextSearchType s_FUZZY = new TextSearchType(2);

        private final int kind;

        private TextSearchType(int kind) {
            this.kind = kind;
        }
    }

    private Integer resultsPerPage;
    private ItemKey branch;
    private SiteKey site;
    private boolean deep = true;
    private String additionalSql;
    private TextSearchType textSearchType = TextSearchType.s_NORMAL;
    private GroupKey[] groups;
    private Date startDate;
    private Date endDate;
    private Integer maxResults;
    private ValidIndexValueKey[] indexValues;
    private CollectionKey[] collections;
    private LocaleKey[] locales;
    private final List<ICriterion> criteria = new ArrayList<ICriterion>();

    public void setResultsPerPage(Integer resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }

    public void setBranch(ItemKey branch) {
        this.branch = branch;
    }

    public void setSite(SiteKey site) {
        this.site = site;
    }

    public void setDeep(boolean deep) {
        this.deep = deep;
    }

    public void setAdditionalSql(String additionalSql) {
        this.additionalSql = additionalSql;
    }

    public void setTextSearchType(TextSearchType textSearchType) {
        this.textSearchType = textSearchType;
    }

    public void setGroups(GroupKey[] groups) {
        this.groups = groups;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public void setIndexValues(ValidIndexValueKey[] indexValues) {
        this.indexValues = indexValues;
    }

    public void setCollections(CollectionKey[] collections) {
        this.collections = collections;
    }

    public void setLocales(LocaleKey[] locales) {
        this.locales = locales;
    }

    /** Sets the criterion in place of any of the same class. */
    public void setCriterion(ICriterion criterion) {
        removeAllCriteronClass(criterion.getClass().getSimpleName());
        criteria.add(criterion);
    }

    public void addCriterion(ICriterion criterion) {
        criteria.add(criterion);
    }

    /** Removes the criteria of the class with that simple name. */
    public void removeAllCriteronClass(String className) {
        for (Iterator<ICriterion> it = criteria.iterator(); it.hasNext();)
            if (it.next().getClass().getSimpleName().equals(className))
                it.remove();
    }

    int perPage() {
        return resultsPerPage == null ? 20 : resultsPerPage.intValue();
    }

    /** The hits among the items the user may read, sorted, at most maxResults of them. */
    List<SearchResult> run(Content content, StoredUser user) throws SearchException {
        if (additionalSql != null)
            throw new SearchException("The stand-in server runs no SQL: " + additionalSql);
        List<SearchResult> hits = new ArrayList<SearchResult>();
        for (StoredItem item : content.items.values()) {
            if (!item.readableBy(user == null ? null : user.name))
                continue;
            if (!passesFilters(content, item))
                continue;
            int score = 0;
            boolean all = true;
            for (ICriterion criterion : criteria) {
                int s = score(content, item, criterion);
                if (s < 0) {
                    all = false;
                    break;
                }
                score += s;
            }
            if (all)
                hits.add(new SearchResult(item, score));
        }
        final SortOrder[] order = sortOrder == null ? new SortOrder[] { SortOrder.s_SCORE_DESCENDING } : sortOrder;
        Collections.sort(hits, new Comparator<SearchResult>() {
            public int compare(SearchResult a, SearchResult b) {
                for (SortOrder o : order) {
                    int c = compareOn(o.field, (StoredItem) a.getItem(), a.getScore(), (StoredItem) b.getItem(), b.getScore());
                    if (c != 0)
                        return o.descending ? -c : c;
                }
                return 0;
            }
        });
        if (maxResults != null && hits.size() > maxResults.intValue())
            hits = new ArrayList<SearchResult>(hits.subList(0, maxResults.intValue()));
        return hits;
    }

    private boolean passesFilters(Content content, StoredItem item) {
        if (site != null && item.site.id != site.getIntKey())
            return false;
        if (branch != null) {
            StoredItem parent = item.getParent();
            while (parent != null && !parent.key.equals(branch))
                parent = deep ? parent.getParent() : null;
            if (parent == null)
                return false;
        }
        if (itemTypes != null && !Arrays.asList(itemTypes).contains(item.type.key))
            return false;
        if (statuses != null && (item.status() == null || !Arrays.asList(statuses).contains(item.status().getKey())))
            return false;
        StoredUser author = null;
        for (StoredUser u : content.users.values())
            if (u.name.equals(item.getLastAuthorName()))
                author = u;
        if (authors != null && (author == null || !Arrays.asList(authors).contains(author.getKey())))
            return false;
        if (groups != null) {
            boolean in = false;
            for (GroupKey g : groups)
                in |= author != null && author.groups.contains(Integer.valueOf(g.getIntKey()));
            if (!in)
                return false;
        }
        if ((startDate != null && item.updateDate.before(startDate)) || (endDate != null && item.updateDate.after(endDate)))
            return false;
        if (collections != null && (item.collection == null || !Arrays.asList(collections).contains(item.collection.getKey())))
            return false;
        if (locales != null && (item.locale == null || !Arrays.asList(locales).contains(item.locale.getKey())))
            return false;
        if (indexValues != null) {
            boolean filed = false;
            for (ValidIndexValueKey v : indexValues)
                for (List<ValidIndexValue> values : item.indexValues.values())
                    for (ValidIndexValue value : values)
                        filed |= value.validIndexValueKey.equals(v);
            if (!filed)
                return false;
        }
        return true;
    }

    /** The criterion's score for the item (occurrences); -1 when it does not match. */
    private int score(Content content, StoredItem item, ICriterion criterion) {
        StringBuilder text = new StringBuilder();
        if (criterion instanceof MimeTypeCriterion) {
            return 0;
        } else if (criterion instanceof NameCriterion) {
            text.append(item.simpleName).append(' ').append(item.fullName);
        } else if (criterion instanceof FreeCriterion) {
            text.append(item.simpleName).append(' ').append(item.fullName).append(' ').append(item.comment == null ? "" : item.comment);
            for (String value : item.fields.values())
                text.append(' ').append(value);
            for (ICriterion c : criteria)
                if (c instanceof MimeTypeCriterion && item.binary != null && mediaTypeMatches(c.getExpression(), item.type.mediaType))
                    text.append(' ').append(new String(item.binary, StandardCharsets.UTF_8));
        } else if (criterion instanceof FieldSearchCriterion) {
            FieldSearchCriterion f = (FieldSearchCriterion) criterion;
            List<String> names = new ArrayList<String>();
            if (f.getFieldNames() != null)
                names.addAll(Arrays.asList(f.getFieldNames()));
            else
                for (FieldDefKey key : f.getFieldKeys())
                    names.add(StoredFieldDef.name(content, key));
            boolean has = false;
            for (String name : names) {
                if (name != null && item.fields.containsKey(name)) {
                    text.append(' ').append(item.fields.get(name));
                    has = true;
                }
            }
            if (!has)
                return -1;
        } else if (criterion instanceof XPathCriterion) {
            List<String> docs = new ArrayList<String>();
            for (String value : item.fields.values())
                if (value != null && value.trim().startsWith("<"))
                    docs.add(value);
            if (item.binary != null && item.type.mediaType != null && item.type.mediaType.endsWith("xml"))
                docs.add(new String(item.binary, StandardCharsets.UTF_8));
            boolean found = false;
            for (String doc : docs) {
                try {
                    NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(((XPathCriterion) criterion).getXPath(),
                        new InputSource(new StringReader(doc)), XPathConstants.NODESET);
                    for (int i = 0; i < nodes.getLength(); i++) {
                        text.append(' ').append(nodes.item(i).getTextContent());
                        found = true;
                    }
                } catch (XPathExpressionException e) {
                    // not XML, or a path the JDK cannot evaluate: no match in this document
                }
            }
            if (!found)
                return -1;
            String expr = criterion.getExpression();
            if (expr == null || expr.trim().length() == 0)
                return 1;
        }
        return textScore(text.toString(), criterion.getExpression());
    }

    private static boolean mediaTypeMatches(String pattern, String mediaType) {
        if (mediaType == null)
            return false;
        String[] p = pattern.split("/");
        String[] m = mediaType.split("/");
        return (p[0].equals("*") || p[0].equalsIgnoreCase(m[0])) && (p.length < 2 || p[1].equals("*") || (m.length > 1 && p[1].equalsIgnoreCase(m[1])));
    }

    /** Occurrences of the words or phrase in the text, as the text search type says; -1 for none. */
    private int textScore(String text, String expression) {
        String[] words = expression.trim().split("\\s+");
        int total = 0;
        if (textSearchType == TextSearchType.s_EXACT) {
            total = count(text, "\\b" + Pattern.quote(expression.trim()).replace(" ", "\\E\\s+\\Q") + "\\b");
            return total == 0 ? -1 : total;
        }
        for (String word : words) {
            int n = count(text, textSearchType == TextSearchType.s_FUZZY ? Pattern.quote(word) : "\\b" + Pattern.quote(word) + "\\b");
            if (n == 0 && textSearchType != TextSearchType.s_FUZZY)
                return -1;
            total += n;
        }
        return total == 0 ? -1 : total;
    }

    private static int count(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    private static int compareOn(String field, StoredItem a, int scoreA, StoredItem b, int scoreB) {
        if (field.equals("score"))
            return Integer.compare(scoreA, scoreB);
        if (field.equals("updated"))
            return a.updateDate.compareTo(b.updateDate);
        if (field.startsWith("field:")) {
            String name = StoredFieldDef.name(a.content, new FieldDefKey(Integer.parseInt(field.substring(6))));
            return text(a.fields.get(name)).compareToIgnoreCase(text(b.fields.get(name)));
        }
        return text(sortText(field, a)).compareToIgnoreCase(text(sortText(field, b)));
    }

    private static String sortText(String field, StoredItem item) {
        if (field.equals("name"))
            return item.fullName;
        if (field.equals("type"))
            return item.type.name;
        if (field.equals("author"))
            return item.getLastAuthorName();
        if (field.equals("status"))
            return item.status() == null ? null : item.status().getName();
        return null;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    SiteKey siteKey() {
        return site;
    }
}
