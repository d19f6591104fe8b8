/*
 * Runs an item search from a JSP page and either prints a default listing of the results or
 * exposes pagination data to the page. doStartTag calls readRequest, which takes one of three
 * paths. If the request carries a result page id, only a page key is built and a stored page is
 * fetched. If a named page attribute holds a search object, that object is searched. Otherwise
 * many request parameters are parsed into criteria fields, which getQuery copies into an
 * ItemSearch. The result page yields next, previous and current URLs in an ItemQueryUrlValue, and
 * the total hit count goes into page scope. With envelope and body set to "default", configured
 * wrappers and one formatted line per result are printed; doEndTag prints the closing parts and
 * clearDown resets every attribute and request field.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.IIndex;
import com.brimeria.client.IItem;
import com.brimeria.client.ISearchInfo;
import com.brimeria.client.ISite;
import com.brimeria.client.IType;
import com.brimeria.client.ItemSearch;
import com.brimeria.client.Mediasurface;
import com.brimeria.client.SearchResult;
import com.brimeria.client.SearchResultPage;
import com.brimeria.client.SearchResultPageKey;
import com.brimeria.datatypes.CollectionKey;
import com.brimeria.datatypes.FieldDefKey;
import com.brimeria.datatypes.GroupKey;
import com.brimeria.datatypes.IndexKey;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.LocaleKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.StatusKey;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.datatypes.UserKey;
import com.brimeria.datatypes.ValidIndexValue;
import com.brimeria.datatypes.ValidIndexValueKey;
import com.brimeria.datatypes.searching.FieldSearchCriterion;
import com.brimeria.datatypes.searching.FreeCriterion;
import com.brimeria.datatypes.searching.ICriterion;
import com.brimeria.datatypes.searching.MimeTypeCriterion;
import com.brimeria.datatypes.searching.NameCriterion;
import com.brimeria.datatypes.searching.XPathCriterion;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.SearchException;
import com.brimeria.general.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Tag attributes and per-request search state share the instance fields below. doEndTag calls
 * clearDown, so the next use of the instance starts from the defaults set there.
 */
public class SearchResultsTag extends MaeTagSupport
{

/**
 * Category prefix passed to Parameters.getName and getValue. It forms every request parameter name
 * and accepted value this tag reads.
 */
private static final String
    CATEGORY = "search";

/**
 * Scope used for the id attribute and for the stored search object when no scope attribute is
 * given.
 */
private static final int DEFAULT_SCOPE = PageContext.PAGE_SCOPE;

private static final int DEFAULT_RESULTS_PER_PAGE_VALUE = 20;

private static final String TAG_NAME = "searchResults";

/**
 * Key of the configured part printed by runDefault when the current page holds zero results.
 */
private static final String CONFIG_NO_RESULTS = "noResults";

/**
 * Page-scope attribute that receives the total hit count: 0 when no result page came back,
 * otherwise the page's getTotalHits.
 */
public static final String SCRIPT_RESULTS_RETURNED = "totalResults";

/**
 * Mutable holder for the 1-based number of the result being rendered. m_defaultFormat is created
 * with it, and runDefault sets the number before each format call so the format can print it.
 */
private static class Context implements IItemResultContext
{
    private int m_resultNumber;
    
    void setResultNumber(int resultNumber)
    {
        m_resultNumber = resultNumber;
    }
        
    public int getResultNumber()
    {
        return m_resultNumber;
    }
}

/**
 * Formats built from configured parts. The next and previous formats take one argument, an
 * HTML-escaped relative URL; the start and end formats take two, the next and previous fragments.
 */
private static final MessageFormat m_nextFormat
    = getPartFormat("next");

private static final MessageFormat m_previousFormat
    = getPartFormat("previous");

private static final MessageFormat m_startFormat
    = getPartFormat("start_next_previous");

private static final MessageFormat m_endFormat
    = getPartFormat("end_next_previous");

/**
 * Printed before and after the default listing, and only when both envelope and body are
 * "default".
 */
private static final String m_defaultBodyStart
    = Defaults.getDefaultBodyStart(TAG_NAME);

private static final String m_defaultBodyEnd
    = Defaults.getDefaultBodyEnd(TAG_NAME);

//////////////////////////////////////////////////////////////////////////

private static final String
    DEFAULT_PAGENO = Parameters.getName(CATEGORY, "pageNo"),
    DEFAULT_SITE_ID = Parameters.getName(CATEGORY, "siteId"),
    DEFAULT_USER_ID = Parameters.getName(CATEGORY, "userId"),
    DEFAULT_RESULT_PAGE_ID = Parameters.getName(CATEGORY, "resultPageId"),
    DEFAULT_NAME_QUERY = Parameters.getName(CATEGORY, "nameQuery");

/**
 * Package-visible names of the base item URL and site name parameters. readBaseItem checks the
 * site parameter first.
 */
static final String
    DEFAULT_BASE_ITEM = Parameters.getName(CATEGORY, "baseItem"),
    DEFAULT_SITE = Parameters.getName(CATEGORY, "site");

private static final String
    DEFAULT_FREE_QUERY = Parameters.getName(CATEGORY, "freeText");

private static final String 
    DEFAULT_INCLUDEBINARY_FREE_QUERY = Parameters.getName(CATEGORY, "binaryFreeText");

/**
 * Shared by the parameter name and by the value lookups used to build SEARCH_TYPE_VALUES.
 */
private static final String
    SEARCH_TYPE_KEY = "searchType";

private static final String
    DEFAULT_XPATH_ROOT = Parameters.getName(CATEGORY, "xmlxpathkey");
private static final String
    DEFAULT_EXPR_ROOT = Parameters.getName(CATEGORY, "xmlexprkey");

private static final String
    DEFAULT_XPATH_NUM = Parameters.getName(CATEGORY, "xmlcount");

private static final String
    DEFAULT_SEARCH_TYPE = Parameters.getName(CATEGORY, SEARCH_TYPE_KEY);

/**
 * Maps accepted request values to text search types. readSearchType gets null for an absent or
 * unknown value, and getQuery then leaves the search type unset.
 */
private static final Map SEARCH_TYPE_VALUES
    = new HashMap(5);

static {
    // Keys come from Parameters.getValue, so the accepted strings follow that configuration rather
    // than the literal words here.
    SEARCH_TYPE_VALUES
        .put(Parameters.getValue(CATEGORY, SEARCH_TYPE_KEY, "normal"),
            ItemSearch.TextSearchType.s_NORMAL);
    SEARCH_TYPE_VALUES
        .put(Parameters.getValue(CATEGORY, SEARCH_TYPE_KEY, "exact"),
            ItemSearch.TextSearchType.s_EXACT);
    SEARCH_TYPE_VALUES
        .put(Parameters.getValue(CATEGORY, SEARCH_TYPE_KEY, "fuzzy"),
            ItemSearch.TextSearchType.s_FUZZY);
}

/**
 * Name of the target parameter, which holds the page URL that pagination links point at.
 * readTarget refuses a request without it.
 */
static final String
    DEFAULT_TARGET = Parameters.getName(CATEGORY, "target");

private static final String
    SORT_ORDER_KEY = "sortOrder";

private static final String
    SORT_DIRECTION_KEY = "sortDirection";

private static final String
    DEFAULT_SORT_ORDER = Parameters.getName(CATEGORY, SORT_ORDER_KEY);

private static final String
    DEFAULT_SORT_DIRECTION
        = Parameters.getName(CATEGORY, SORT_DIRECTION_KEY);

/**
 * The descending value is also the suffix of the descending keys in SORT_ORDER_VALUES, and
 * readSortOrder compares the direction parameter against it.
 */
private static final String
    SORT_DIRECTION_DESCENDING
        = Parameters.getValue(CATEGORY, SORT_DIRECTION_KEY, "descending"),
    
    SORT_DIRECTION_ASCENDING
        = Parameters.getValue(CATEGORY, SORT_DIRECTION_KEY, "ascending");

/**
 * Maps sort values to SortOrder constants. Descending variants are keyed as "<value>_<descending
 * value>", and readSortOrder appends that suffix when the direction parameter asks for descending.
 */
private static final Map SORT_ORDER_VALUES
    = new HashMap(7);

static {
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "author"),
             ItemSearch.SortOrder.s_AUTHOR);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "status"),
             ItemSearch.SortOrder.s_STATUS);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "date"),
             ItemSearch.SortOrder.s_DATE);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "type"),
             ItemSearch.SortOrder.s_ITEMTYPE);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "name"),
             ItemSearch.SortOrder.s_NAME);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "score"),
             ItemSearch.SortOrder.s_SCORE);
    // The six descending entries mirror the six ascending ones above. Only these composed keys
    // resolve when a descending direction is requested.
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "author")
             + "_" + SORT_DIRECTION_DESCENDING,
             ItemSearch.SortOrder.s_AUTHOR_DESCENDING);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "status")
             + "_" + SORT_DIRECTION_DESCENDING,
             ItemSearch.SortOrder.s_STATUS_DESCENDING);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "date")
             + "_" + SORT_DIRECTION_DESCENDING,
             ItemSearch.SortOrder.s_DATE_DESCENDING);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "type")
             + "_" + SORT_DIRECTION_DESCENDING,
             ItemSearch.SortOrder.s_ITEMTYPE_DESCENDING);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "name")
             + "_" + SORT_DIRECTION_DESCENDING,
             ItemSearch.SortOrder.s_NAME_DESCENDING);
    SORT_ORDER_VALUES
        .put(Parameters.getValue(CATEGORY, SORT_ORDER_KEY, "score")
             + "_" + SORT_DIRECTION_DESCENDING,
             ItemSearch.SortOrder.s_SCORE_DESCENDING);
}

private static final String
    DEFAULT_TYPES = Parameters.getName(CATEGORY, "type"),
    DEFAULT_AUTHORS = Parameters.getName(CATEGORY, "author"),
    DEFAULT_GROUPS = Parameters.getName(CATEGORY, "group"),
    DEFAULT_STATUSES = Parameters.getName(CATEGORY, "status"),

    DEFAULT_LAST_UPDATE_TYPE
        = Parameters.getName(CATEGORY, "lastUpdateType"),
    DEFAULT_LAST_UPDATE_LAST_UPDATE_PERIOD
        = Parameters.getValue(CATEGORY, "lastUpdateType", "lastUpdatePeriod"),
    DEFAULT_LAST_UPDATE_RANGE
        = Parameters.getValue(CATEGORY, "lastUpdateType", "range"),

    DEFAULT_LAST_UPDATE_PERIOD
        = Parameters.getName(CATEGORY, "lastUpdatePeriod"),

    DEFAULT_LAST_UPDATE_PERIOD_DAY
        = Parameters.getValue(CATEGORY, "lastUpdatePeriod", "day"),
    DEFAULT_LAST_UPDATE_PERIOD_WEEK
        = Parameters.getValue(CATEGORY, "lastUpdatePeriod", "week"),
    DEFAULT_LAST_UPDATE_PERIOD_MONTH
        = Parameters.getValue(CATEGORY, "lastUpdatePeriod", "month"),
    DEFAULT_LAST_UPDATE_PERIOD_YEAR
        = Parameters.getValue(CATEGORY, "lastUpdatePeriod", "year"),

    DEFAULT_START_DATE_BASE = Parameters.getName(CATEGORY, "startDate"),
    DEFAULT_END_DATE_BASE = Parameters.getName(CATEGORY, "endDate"),

    DEFAULT_DATE_SUFFIX_DAY = Parameters.getName(CATEGORY, "date.day"),
    DEFAULT_DATE_SUFFIX_MONTH = Parameters.getName(CATEGORY, "date.month"),
    DEFAULT_DATE_SUFFIX_YEAR = Parameters.getName(CATEGORY, "date.year"),

    DEFAULT_MAXIMUM_RESULTS = Parameters.getName(CATEGORY, "maxResults"),
    DEFAULT_RESULTS_PER_PAGE = Parameters.getName(CATEGORY, "perPage"),
    
    DEFAULT_INDEX_BASE = Parameters.getName(CATEGORY, "indexBase"),
    DEFAULT_FIELD_BASE = Parameters.getName(CATEGORY, "fieldBase"),
    DEFAULT_FIELD_NAME_BASE = Parameters.getName(CATEGORY, "fieldNameBase"),
    DEFAULT_FULL_FIELD_NAME_BASE = Parameters.getName(CATEGORY, "fieldFullNameBase"),
    DEFAULT_ITEM_INDEX_BASE = Parameters.getName(CATEGORY, "itemIndexBase"),
    DEFAULT_COLLECTION = Parameters.getName(CATEGORY, "collection"),
    DEFAULT_LOCALE = Parameters.getName(CATEGORY, "locale"),
    DEFAULT_PARSE_METHOD = Parameters.getName(CATEGORY, "preParseBypass"),
    DEFAULT_BRANCH = Parameters.getName(CATEGORY, "branch");

////////////////////////////////////////////////////////////////////////////////
//
// Instance fields
//

private final Context m_context
    = new Context();
    
/**
 * Per-result format bound to m_context, so each formatted line can read the number runDefault
 * assigned to it.
 */
private final ItemResultFormat m_defaultFormat
    = SearchResultPageTag.createDefaultFormat(m_context);

/**
 * Attribute name under which doStartTag stores m_itemQueryUrl; null means it is not stored.
 */
private String
    m_id;
    
private int
    m_scope = DEFAULT_SCOPE;

/**
 * isBody and isEnvelope test these; only the exact string "default" switches output on.
 */
private String
    m_body,
    m_envelope;

/**
 * Passed to ItemSearch.setDeep on every new query built here. The default is true.
 */
private boolean
    m_deep = true;

/**
 * Null means the tag attribute was not set, so readResultsPerPage may take the value from the
 * request. The setter never stores a value below 1.
 */
private Integer
    m_resultsPerPage;

/**
 * SQL fragment handed to the query after expandSql has replaced its :name host variables with page
 * attribute values.
 */
private String 
    m_additionalSql;

/**
 * No-results text, loaded from configuration on first need in runDefault.
 */
private String m_noResultsDefault = null;

/**
 * When set, the search object of a new search is stored under this name in m_searchObjectScope
 * after searching.
 */
private String m_searchObjectID = null;

private int m_searchObjectScope = PageContext.PAGE_SCOPE;

/**
 * If that attribute holds an object, readRequest skips all criteria parsing and doStartTag
 * searches with that object as it is.
 */
private String m_searchObjectName = null; //name of a page-scope attribute holding a search object

/**
 * Filled by setSearchStringParser. A null class name means the method is looked up on the JSP
 * page's own class.
 */
private String m_searchStringParserClass = null;

private String m_searchStringParserMethod = null;


////////////////////////////////////////////////////////////////////////////////
//
// Request fields

private IItem
    m_baseItem;

/**
 * Site whose key getQuery always sets. readBaseItem fills it on the new-search path, either from
 * the named site or from the base item's site.
 */
private ISite
    m_site;

/**
 * Formatted link fragments. envelope passes them as arguments {0} and {1} to the start and end
 * formats.
 */
private String
    m_next,
    m_previous;

/**
 * Reusable argument arrays for MessageFormat.format. They belong to this instance and are
 * overwritten on each call.
 */
private final Object[]
    m_holder1 = new Object[1],
    m_holder2 = new Object[2];

/**
 * The page from search or getSearchPage. It is read by getBaseResultNumber, runDefault and the
 * package accessor below.
 */
private SearchResultPage
    m_resultPage;

/**
 * Holds absolute and relative URLs for the next, previous and current pages plus counts. Published
 * under m_id.
 */
private IItemQueryUrl
    m_itemQueryUrl;

/**
 * Non-null when the request names an existing result page; criteria parsing is then skipped
 * entirely.
 */
private SearchResultPageKey
    m_pageKey;

/**
 * 1-based page number. It comes from the request on the page-key path and is 1 for a new search.
 */
private int m_pageNo = 1;

/**
 * Name criterion, set only when the name parameter is non-empty.
 */
private ICriterion m_nameQuery;
private ICriterion m_freeQuery;
private ICriterion m_mimeTypeQuery;

/**
 * Null when the parameter is absent or not one of SEARCH_TYPE_VALUES' keys.
 */
private ItemSearch.TextSearchType
    m_searchType;

private TypeKey[]
    m_types;

private UserKey[]
    m_authors;

private GroupKey[]
    m_groups;

private StatusKey[]
    m_statuses;

/**
 * The start date comes from either a relative period or an explicit range; the end date comes only
 * from a range.
 */
private java.util.Date
    m_startDate,
    m_endDate;

private Integer m_maxResults;

/**
 * Sort orders in the order the comma-separated tokens were given.
 */
private ItemSearch.SortOrder[] m_sortOrder;

/**
 * Filled by readIndexes and then, when item index parameters exist, reassigned by readItemIndexes.
 */
private ValidIndexValueKey[]
    m_indexes;

/**
 * Field criteria, built from either id-based or name-based field parameters.
 */
private ICriterion[] m_fields;

private CollectionKey[]
    m_collections;

private LocaleKey[]
    m_locales;

private ItemKey
    m_branch;
    
/**
 * Null slots mark positions whose xpath parameter was missing or empty. m_textParseMethod is
 * passed unchanged to every criterion constructor; readParseMethod sets it to 1 when the bypass
 * parameter is non-empty.
 */
private ICriterion[] m_XPath;
private int m_textParseMethod = 0;

/**
 * Target page spec read from the request. It is the base of every pagination link.
 */
private String m_target;

/**
 * Returns the page found by doStartTag. It is null before that call, after clearDown, or when the
 * search returned no page.
 */
SearchResultPage getResultPage()
{
    return m_resultPage;
}
    
////////////////////////////////////////////////////////////////////////////////
//
// Accessors
//

public void setId(String id)
{
    m_id = id;
}

/**
 * Null restores page scope; any other value is converted by MaeUtils.sourceToApiScope.
 */
public void setScope(String scope)
{
    m_scope
        = scope == null
            ? DEFAULT_SCOPE
            : MaeUtils.sourceToApiScope(scope);
}

public void setBody(String body)
{
    m_body = body;
}

public void setEnvelope(String envelope)
{
    m_envelope = envelope;
}

/**
 * The value is evaluated through MaeUtils.jspBooleanValueOf against pageContext, and a bad value
 * raises JspTagException.
 */
public void setDeep(String deep) throws JspTagException
{
    m_deep
        = MaeUtils.jspBooleanValueOf(deep, pageContext, "deep");
}

public void setAdditionalSql(String additionalSql)
{
    m_additionalSql = additionalSql;
}

public void setSearchObjectID(String searchObjectID)
{
    m_searchObjectID = searchObjectID;
}

public void setSearchObjectScope(String searchObjectScope)
{
    m_searchObjectScope = searchObjectScope == null
        ? DEFAULT_SCOPE
        : MaeUtils.sourceToApiScope(searchObjectScope);
}

public void setSearchObjectName(String searchObjectName)
{
    m_searchObjectName = searchObjectName;
}

/**
 * Splits at the last dot into class and method. For example, "pkg.Parsers.clean" gives class
 * "pkg.Parsers" and method "clean". A dotless "clean" sets only the method and leaves the class
 * field unchanged.
 */
public void setSearchStringParser(String searchStringParser)
{
    if (searchStringParser == null) return;
    int lastDot = searchStringParser.lastIndexOf('.');
    if (lastDot == -1) {
        m_searchStringParserMethod = searchStringParser;
    }
    else {
        m_searchStringParserClass = searchStringParser.substring(0,lastDot);
        m_searchStringParserMethod = searchStringParser.substring(lastDot+1);
    }
}

/**
 * Sets the number of search results displayed per page. The
 * value of resultsPerPage is an Integer.
 *
 * @param resultsPerPage
 *        an Integer representing the number of results to be
 *        shown per page; if the value of resultsPerPage is less
 *        than 1, the value is ignored
 */
public void setResultsPerPage(Integer resultsPerPage)
{
    // Null clears the value; 0 or a negative number leaves the previous value in place.
    if (resultsPerPage == null || resultsPerPage.intValue() >= 1)
        m_resultsPerPage = resultsPerPage;
}
    
/**
 * 1-based number of the first result on the current page. For example, page 3 with 20 per page
 * gives 1 + 2 * 20 = 41. m_resultPage must be non-null.
 */
int getBaseResultNumber()
{
    int perPage = m_resultPage.getResultsPerPage();
    return 1 + (m_pageNo - 1) * perPage;
}

////////////////////////////////////////////////////////////////////////////////
//
// Implementation methods
//

private void readRequest()
    throws JspTagException,
        ResourceException,
        AuthorizationException
{
    // The target is read first, so a request without it fails before any search work.
    ServletRequest request = pageContext.getRequest();

    readTarget(request);

    // A non-null key here means doStartTag fetches the stored page, and none of the criteria
    // readers run.
    m_pageKey = getPageKey(request);

    if (m_pageKey == null) {
        
        // The single-argument getAttribute looks only in page scope. Without a name the search
        // object is cleared, so a value left from an earlier use of the instance is dropped.
        if (m_searchObjectName != null) {
            m_searchObject = (ISearchInfo) pageContext.getAttribute(m_searchObjectName);
        }
        else m_searchObject = null;
        
        if (m_searchObject == null) {
        
            // A new search always starts at page 1.
            m_pageNo = 1;
            
            //search string parsing method to use
            readParseMethod(request);
            // readParseMethod has run just before this, because the name, free, field and XPath
            // readers pass m_textParseMethod into their criteria.
            readName(request);
            readMimeType(request);
            readFree(request);
            // This must precede readItemIndexes, which needs m_baseItem. It also sets m_site,
            // which getQuery dereferences.
            readBaseItem(request);

            readSearchType(request);
            // Must run before readSortOrder, which needs exactly one type to resolve sort tokens
            // naming fields.
            readType(request);
            readAuthors(request);
            readGroups(request);
            readStatuses(request);
            readDates(request);

            readResultsPerPage(request);
            readMaxResults(request);

            readSortOrder(request);
            readFields(request);
            // readIndexes runs first, and readItemIndexes may then reassign m_indexes with values
            // checked against the base item.
            readIndexes(request);
            readItemIndexes(request);
            readCollections(request);
            readLocales(request);
            readBranch(request);
            readXPath(request);
        }
    }
}

/**
 * An absent or empty result page id returns null, meaning a new search. A non-numeric id raises
 * JspTagException. With an id present, both site and user ids are required, and the message key
 * names whichever is missing. As a side effect it sets m_pageNo.
 */
private SearchResultPageKey getPageKey(ServletRequest request)
    throws JspTagException
{
    Long resultPageId
        = readLong(request, DEFAULT_RESULT_PAGE_ID);
    if (resultPageId == null)
        return null;

    Integer
        siteId = readInt(request, DEFAULT_SITE_ID),
        userId = readInt(request, DEFAULT_USER_ID);

    if (siteId == null || userId == null) {
        String excKey = siteId == null
            ? userId == null
                ? "searchResultsNotSpecifiedSiteUser"
                : "searchResultsNotSpecifiedSite"
            : "searchResultsNotSpecifiedUser";
        throw MaeUtils.createJspTagException(pageContext, excKey);
    }

    SiteKey siteKey = new SiteKey(siteId);
    UserKey userKey = new UserKey(userId);
    m_pageNo = getPageNumber(request);
    return new SearchResultPageKey
        (siteKey, userKey, resultPageId, m_pageNo);
}

/**
 * A missing or non-numeric page number falls back to 1; for example, "abc" gives 1. No range check
 * is made.
 */
private int getPageNumber(ServletRequest request)
{
    String pageNoStr = request.getParameter(DEFAULT_PAGENO);
    int pageNo;
    try {
        if (pageNoStr != null)
            pageNo = Integer.parseInt(pageNoStr);
        else pageNo = 1;
    }
    catch (NumberFormatException exc) {
        pageNo = 1;
    }
    return pageNo;
}

/**
 * An empty parameter counts as absent. The text passes through parseString before becoming a
 * criterion.
 */
private void readName(ServletRequest request)
    throws JspTagException
{
    String queryString = readStringNonEmpty(request, DEFAULT_NAME_QUERY);
    if (queryString == null)
        return;
        
    queryString = parseString(queryString);
    
    m_nameQuery = new NameCriterion(queryString,m_textParseMethod);

}

private void readMimeType(ServletRequest request)
    throws JspTagException
{
    if (readStringNonEmpty(request, DEFAULT_INCLUDEBINARY_FREE_QUERY)!= null) {
        m_mimeTypeQuery = new MimeTypeCriterion("*/*",m_textParseMethod);
    }
}

private void readFree(ServletRequest request)
    throws JspTagException
{
    String queryString = readStringNonEmpty(request, DEFAULT_FREE_QUERY);
    if (queryString == null)
        return;

    queryString = parseString(queryString);
    
    m_freeQuery = new FreeCriterion(queryString, m_textParseMethod);
}

/**
 * With no parser method configured, the text is returned unchanged. Otherwise a public static
 * method taking one String is found by reflection and invoked with a null receiver. Any Throwable,
 * including one thrown by the parser itself or a non-String result, becomes a JspTagException with
 * the invalid-parser key.
 */
private String parseString(String stringToParse)
    throws JspTagException
{
    if (m_searchStringParserMethod == null) return stringToParse;
    else {
        try {
            // A bare method name is looked up in the page's own class
            Class transformerClass = (m_searchStringParserClass == null)
                ? pageContext.getPage().getClass()
                : Class.forName(m_searchStringParserClass);
            Class[] parameterTypes = {String.class};
            Object[] arguments = {stringToParse}; 
            java.lang.reflect.Method transformerMethod =
            transformerClass.getMethod(m_searchStringParserMethod,parameterTypes);
            return (String) transformerMethod.invoke(null,arguments);
        }
        catch (Throwable exc) {
            throw MaeUtils.asJspTagException
                (pageContext, exc, "searchResultsInvalidStringParser");
        }
    }
}


/**
 * Throws IllegalStateException rather than JspTagException, so it passes through doStartTag's
 * catch clauses. The message is formatted in the JVM default locale.
 */
private void readTarget(ServletRequest request)
{
    m_target = readStringNonEmpty(request, DEFAULT_TARGET);
    if (m_target == null)
        throw new IllegalStateException(
            Messages.getMessage("searchResultsTargetNotSetUp",
                Locale.getDefault()).format(null));
}

/**
 * The site parameter takes precedence, and the base item is then null. Without it, the base item
 * URL is required, must resolve to an item, and supplies the site. A missing Mediasurface fails
 * first.
 */
private void readBaseItem(ServletRequest request)
    throws JspTagException,
        ResourceException,
        AuthorizationException
{
    Mediasurface ms = getMediasurface();
    if (ms == null)
        throw MaeUtils.createJspTagException
            (pageContext, "mediasurfaceNotFound");
    SecurityContextHandle ctx = getSecurityContextHandle();

    IItem baseItem;
    ISite site;

    String siteName = request.getParameter(DEFAULT_SITE);
        
    if (siteName == null) {
        String baseItemUrl
            = request.getParameter(DEFAULT_BASE_ITEM);
    
        if (baseItemUrl == null)
            throw MaeUtils.createJspTagException
                (pageContext, "searchResultsNotFoundBaseItemSite");
    
        baseItem = ms.getItem(ctx, baseItemUrl);
        if (baseItem == null)
            throw MaeUtils.createJspTagException
                (pageContext, "searchResultsNotFoundBaseItem");
    
        site = baseItem.getSite();
    }
    else {
        baseItem = null;
        ISite[] sites = ms.getAvailableSites(ctx);
        site = findSite(sites, siteName);
    }

    m_baseItem = baseItem;
    m_site = site;
}

/**
 * Returns the first site whose name equals siteName exactly, case-sensitively; no match raises
 * JspTagException.
 */
private ISite findSite(ISite[] sites, String siteName)
    throws JspTagException,
        AuthorizationException,
        ResourceException
{
    int num = sites.length;
    for (int ct = 0; ct < num; ++ct) {
        ISite site = sites[ct];
        if (siteName .equals(site.getName()))
            return site;
    }
    throw MaeUtils.createJspTagException
        (pageContext, "searchResultsNotFoundSite");
}

/**
 * An absent or unknown value yields null.
 */
private void readSearchType(ServletRequest request)
{
    String value = request.getParameter(DEFAULT_SEARCH_TYPE);
    m_searchType
        = (ItemSearch.TextSearchType) SEARCH_TYPE_VALUES.get(value);
}

/**
 * Null when the parameter is absent or all its values are empty. Each remaining integer becomes
 * one TypeKey in request order, and a non-numeric value raises an exception from readIntValues.
 */
private void readType(ServletRequest request)
    throws JspTagException
{
    int[] values = readIntValues(request, DEFAULT_TYPES);
    if (values == null) {
        m_types = null;
        return;
    }
    int num = values.length;
    TypeKey[] keys = new TypeKey[num];
    for (int ct = 0; ct < num; ++ct) {
        int value = values[ct];
        keys[ct] = new TypeKey(value);
    }
    m_types = keys;
}

/**
 * Same pattern as readType, producing UserKey values.
 */
private void readAuthors(ServletRequest request)
    throws JspTagException
{
    int[] values = readIntValues(request, DEFAULT_AUTHORS);
    if (values == null) {
        m_authors = null;
        return;
    }
    int num = values.length;
    UserKey[] keys = new UserKey[num];
    for (int ct = 0; ct < num; ++ct) {
        int value = values[ct];
        keys[ct] = new UserKey(value);
    }
    m_authors = keys;
}

/**
 * Same pattern as readType, producing GroupKey values.
 */
private void readGroups(ServletRequest request)
    throws JspTagException
{
    int[] values = readIntValues(request, DEFAULT_GROUPS);
    if (values == null) {
        m_groups = null;
        return;
    }
    int num = values.length;
    GroupKey[] keys = new GroupKey[num];
    for (int ct = 0; ct < num; ++ct) {
        int value = values[ct];
        keys[ct] = new GroupKey(value);
    }
    m_groups = keys;
}


/**
 * Same pattern as readType, producing StatusKey values.
 */
private void readStatuses(ServletRequest request)
    throws JspTagException
{
    int[] values = readIntValues(request, DEFAULT_STATUSES);
    if (values == null) {
        m_statuses = null;
        return;
    }
    int num = values.length;
    StatusKey[] keys = new StatusKey[num];
    for (int ct = 0; ct < num; ++ct) {
        int value = values[ct];
        keys[ct] = new StatusKey(value);
    }
    m_statuses = keys;
}

/**
 * The type parameter selects a relative period or an explicit range. Any other value leaves both
 * dates as they were.
 */
private void readDates(ServletRequest request)
    throws JspTagException
{
    String type = request.getParameter(DEFAULT_LAST_UPDATE_TYPE);

    if (DEFAULT_LAST_UPDATE_LAST_UPDATE_PERIOD.equals(type))
        readLastUpdatePeriod(request);
    else if (DEFAULT_LAST_UPDATE_RANGE.equals(type)) {
        readStartDate(request);
        readEndDate(request);
    }
}

/**
 * All four units are tried in order. Each readPeriod call acts only if the period ends with its
 * unit's suffix, so if two suffixes match, the later call overwrites m_startDate.
 */
private void readLastUpdatePeriod(ServletRequest request)
{
    String period = request.getParameter(DEFAULT_LAST_UPDATE_PERIOD);
    if (period == null)
        return;

    readPeriod(request, period, DEFAULT_LAST_UPDATE_PERIOD_DAY, Calendar.DAY_OF_YEAR);
    readPeriod(request, period, DEFAULT_LAST_UPDATE_PERIOD_WEEK, Calendar.WEEK_OF_YEAR);
    readPeriod(request, period, DEFAULT_LAST_UPDATE_PERIOD_MONTH, Calendar.MONTH);
    readPeriod(request, period, DEFAULT_LAST_UPDATE_PERIOD_YEAR, Calendar.YEAR);
}

/**
 * The text before the suffix is the count. The start date becomes now, on the GMT calendar, minus
 * that many units; for example, count 2 with the week suffix calls add(WEEK_OF_YEAR, -2). A
 * non-numeric count is ignored, and a leading minus moves the date forward.
 */
private void readPeriod
    (ServletRequest request,
     String period,
     String suffix,
     int calendarField)
{
    if (!period.endsWith(suffix))
        return;

    String valueStr
        = period.substring(0, period.length() - suffix.length());

    try {
        int value = Integer.parseInt(valueStr);
        Calendar calendar = createStandardCalendar();
        calendar.add(calendarField, -value);
        m_startDate = calendar.getTime();
    }
    catch (NumberFormatException exc) {
        // Invalid value -- ignore
    }
}

private void readStartDate(ServletRequest request)
    throws JspTagException
{
    m_startDate = readDate(request, DEFAULT_START_DATE_BASE);
}

private void readEndDate(ServletRequest request)
    throws JspTagException
{
    m_endDate = readDate(request, DEFAULT_END_DATE_BASE);
}

/**
 * A resultsPerPage tag attribute takes precedence over the request parameter.
 */
private void readResultsPerPage(ServletRequest request)
    throws JspTagException
{
    if (m_resultsPerPage != null)
        return;

    m_resultsPerPage = readInt(request, DEFAULT_RESULTS_PER_PAGE);
}

private void readMaxResults(ServletRequest request)
    throws JspTagException
{
    m_maxResults = readInt(request, DEFAULT_MAXIMUM_RESULTS);
}

private void readParseMethod(ServletRequest request)
    throws JspTagException
{
    //if the request param exists then set to use unparsed methods; if not then
    //do normal query parsing
    m_textParseMethod = readStringNonEmpty(request, DEFAULT_PARSE_METHOD) == null
        ? 0
        : 1;
}

/**
 * The value is split on commas, and one direction applies to every token. Each token is first
 * looked up in SORT_ORDER_VALUES, with the descending suffix when requested. If not found, it is
 * matched against field variable names of the single selected type; field sorts ignore the
 * direction. Any other token raises JspTagException naming it. For example, "date,title"
 * descending yields the date-descending order plus a field sort on "title".
 */
private void readSortOrder(ServletRequest request)
    throws JspTagException,
        AuthorizationException,
        ResourceException
{
    String value = request.getParameter(DEFAULT_SORT_ORDER);
    if (value == null)
        return;

    String direction = request.getParameter(DEFAULT_SORT_DIRECTION);
    boolean sort_desc = false;
    if (direction != null
            && direction.equals(SORT_DIRECTION_DESCENDING))
        sort_desc = true;
    StringTokenizer st = new StringTokenizer(value, ",");
    Vector vec = new Vector();
    IFieldDef[] fields = null;
    sortloop:
    while (st.hasMoreTokens()) {
        String val = st.nextToken().trim();
        ItemSearch.SortOrder sort_order =
            (ItemSearch.SortOrder)
                SORT_ORDER_VALUES
                    .get(val + (sort_desc ? "_" + SORT_DIRECTION_DESCENDING : ""));
        if (sort_order != null) {
            vec.add(sort_order);
            continue;
        }
        if (fields == null) {
            // The field definitions are fetched at most once, and only when a token is not a
            // built-in order. They require exactly one type filter.
            if (m_types == null || m_types.length != 1)
                throw MaeUtils.createJspTagException
                    (pageContext, "searchResultsNoItemTypeForSort");
            IType type = getMediasurface().getType(getSecurityContextHandle(), m_types[0]);
            fields = type.getFieldDefinitions();
        }
        for (int i = 0; i < fields.length; ++i) {
            if (val.equals(fields[i].getVariableName())) {
                vec.add
                    (ItemSearch.SortOrder.createFieldSortOrder
                        (fields[i].getKey()));
                    // Moves on to the next token, skipping the invalid-order exception below.
                    continue sortloop;
            }
        }
        throw MaeUtils.createJspTagException
            (pageContext, "searchResultsInvalidSortOrder", val);
    }
    // An empty value yields no tokens, which gives an empty array rather than null.
    m_sortOrder = new ItemSearch.SortOrder[vec.size()];
    vec.copyInto(m_sortOrder);
}

/**
 * Id-based parameters take precedence: "<fieldBase>ids" with a value becomes one criterion over
 * those field definitions. Only when none exist are name-based parameters scanned. A name starting
 * with the field name prefix gets nameType 1 and is tested first; the full-name prefix gets
 * nameType 0. Empty values and empty field names are skipped, and m_fields stays null when nothing
 * matches.
 */
private void readFields(ServletRequest request) throws JspTagException
{
    Map map = readIntArrayStringMap(request, DEFAULT_FIELD_BASE);
    if (map == null) {
        // We have to find out if we have any fields based on name
        // instead of oid...
        Enumeration en = request.getParameterNames();
        List criteria = new ArrayList();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            int nameType = 0;
            String fieldName = null;
            if (name.startsWith(DEFAULT_FIELD_NAME_BASE)) {
                nameType = 1;
                fieldName = name.substring(DEFAULT_FIELD_NAME_BASE.length());
            }
            else if (name.startsWith(DEFAULT_FULL_FIELD_NAME_BASE)) {
                nameType = 0;
                fieldName = name.substring(DEFAULT_FULL_FIELD_NAME_BASE.length());
            }
              
            if(null != fieldName && fieldName.length() > 0) {
              String value = request.getParameter(name);
              if (null != value && !value.equals("")) {
                criteria.add(
                    new FieldSearchCriterion(
                        new String[] {fieldName}, 
                        parseString(value),
                        nameType,
                        0,
                        m_textParseMethod));
              }
            }
        }
        if (!criteria.isEmpty()) {
          m_fields = (FieldSearchCriterion[])criteria.toArray(new FieldSearchCriterion[criteria.size()]);
        }
        return;
    }

    // One criterion per map entry. HashMap iteration order is unspecified, so criteria order can
    // differ from parameter order. int[] keys hash by identity, so two parameters listing the same
    // ids stay separate entries.
    Set entrySet = map.entrySet();
    ICriterion[] fields = new ICriterion[entrySet.size()];
    Iterator it = entrySet.iterator();
    int ct = 0;
    while (it.hasNext()) {
        
        Map.Entry entry = (Map.Entry) it.next();
        int[] int_array = (int[]) entry.getKey();
        String expression = parseString((String) entry.getValue());
        FieldDefKey[] fieldDefKeys = new FieldDefKey[int_array.length];
        for (int i = 0; i < int_array.length; ++i)
            fieldDefKeys[i] = new FieldDefKey(int_array[i]);
        fields[ct++] =
            new FieldSearchCriterion(
                fieldDefKeys,
                expression,
                0,
                m_textParseMethod);
    }
    m_fields = fields;
}

/**
 * Parameters "<itemIndexBase>N" give index key N with posted value keys. Only posted values found
 * among the valid values of a matching index permitted on the base item's children are kept.
 * Without a base item, as when a site name was given, it raises an exception.
 */
private void readItemIndexes(ServletRequest request)
     throws JspTagException
 {
     List indexes=null;

     Map map = readIntIntArrayMap(request, DEFAULT_ITEM_INDEX_BASE);
     Vector messages = new Vector();
     if (map == null) {
         return;
     }
     Set entrySet = map.entrySet();
     // Each map entry holds at least one value, because readIntIntArrayMap skips parameters for
     // which readIntValues returned null. The count only sizes the list.
     int num =  getValuesCount(map);
     if(num != 0){
       indexes = new ArrayList(num);
     }

     Iterator it = entrySet.iterator();
     try {
         if (m_baseItem == null)
             throw MaeUtils.createJspTagException
                 (pageContext, "searchResultsNotFoundBaseItem");
         IIndex[] indexDataArray = m_baseItem.getIndexesPermittedOnChildren();
         int ct = 0;
         while (it.hasNext()) {
             // gets request parameters 
             Map.Entry entry = (Map.Entry) it.next();
             IndexKey indexKey = new IndexKey((Integer) entry.getKey());
             for (int i = 0; i < indexDataArray.length; i++){
                 IndexKey theKey = indexDataArray[i].getKey();
                 //gets an index for each parameter
                 if (indexKey.equals(theKey)) {
                     int[] postedIndexValuesIntKeys = (int[]) entry.getValue();
                     int valueNum = postedIndexValuesIntKeys.length;
                     //sets the match for each parameter to validIndexValue
                     ValidIndexValue[] validIndexValues = indexDataArray[i].getValues();
                     //and adds the key to the list
                     for(int j = 0; j < validIndexValues.length; j++){
                       for (int k = 0; k < postedIndexValuesIntKeys.length; k++){
                          // Matching is by integer key, so a value posted twice under one index is
                          // added twice.
                          if(postedIndexValuesIntKeys[k] == validIndexValues[j].validIndexValueKey.getIntKey()){
                          indexes.add(validIndexValues[j].validIndexValueKey);
                         }                      
                       }
                     }
                 }
             }
             ct++;
         }
    } catch (AuthorizationException e) {
        // Authorization and resource failures from the base item lookups are rethrown as
        // JspTagException with their own message keys.
        throw MaeUtils.asJspTagException(
         pageContext,
         e,
         "authorizationException_excMsg");  
    } catch (ResourceException e) {
        throw MaeUtils.asJspTagException(
         pageContext,
         e,
         "resourceException_excMsg");  
    } 
    m_indexes =
         (ValidIndexValueKey[]) indexes.toArray(new ValidIndexValueKey[indexes.size()]);
 }


/**
 * Sums the lengths of all int[] values. For example, {1:[4,5], 2:[9]} gives 3.
 */
private int getValuesCount(Map map)
{
    int len = 0;
    Set entrySet = map.entrySet();
    Iterator it = entrySet.iterator();
    while(it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next(); 
        int[] values = (int[]) entry.getValue(); 
        len += values.length;   
    }  
    return len;    
}


/**
 * Parameters "<indexBase>N" carry value keys. All values across every index are flattened into one
 * ValidIndexValueKey list, and an absent map clears m_indexes.
 */
private void readIndexes(ServletRequest request)
    throws JspTagException
{
    Map map = readIntIntArrayMap(request, DEFAULT_INDEX_BASE);
    if (map == null) {
        m_indexes = null;
        return;
    }
    Set entrySet = map.entrySet();
    int num = entrySet.size();
    List indexes = new ArrayList(num);
    Iterator it = entrySet.iterator();
    int ct = 0;
    while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        IndexKey indexKey = new IndexKey((Integer) entry.getKey());
        int[] validIndexValuesIntKeys = (int[]) entry.getValue();
        int valueNum = validIndexValuesIntKeys.length;
        for (int valueCt = 0; valueCt < valueNum; ++valueCt) {
            indexes.add(
                new ValidIndexValueKey(validIndexValuesIntKeys[valueCt]));
        }
        ct++;
    }
    m_indexes =
        (ValidIndexValueKey[]) indexes.toArray(new ValidIndexValueKey[indexes.size()]);
}

/**
 * Same pattern as readType, producing CollectionKey values.
 */
private void readCollections(ServletRequest request)
    throws JspTagException
{
    int[] values = readIntValues(request, DEFAULT_COLLECTION);
    if (values == null) {
        m_collections = null;
        return;
    }
    int num = values.length;
    CollectionKey[] keys = new CollectionKey[num];
    for (int ct = 0; ct < num; ++ct) {
        int value = values[ct];
        keys[ct] = new CollectionKey(value);
    }
    m_collections = keys;
}

/**
 * Same pattern as readType, producing LocaleKey values.
 */
private void readLocales(ServletRequest request)
    throws JspTagException
{
    int[] values = readIntValues(request, DEFAULT_LOCALE);
    if (values == null) {
        m_locales = null;
        return;
    }
    int num = values.length;
    LocaleKey[] keys = new LocaleKey[num];
    for (int ct = 0; ct < num; ++ct) {
        int value = values[ct];
        keys[ct] = new LocaleKey(value);
    }
    m_locales = keys;
}

/**
 * A single integer parameter; empty or absent clears the branch, and non-numeric raises an
 * exception. getQuery applies it after the base item key, so it takes priority.
 */
private void readBranch(ServletRequest request)
    throws JspTagException
{
    Integer value = readInt(request, DEFAULT_BRANCH);
    if (value == null) {
        m_branch = null;
        return;
    }
    m_branch = new ItemKey(value.intValue());
}

private void readXPath(ServletRequest request)
    throws JspTagException
{
    // Looks for parameters named <prefix>N, where N counts up from 0
    
    String numobj= request.getParameter(DEFAULT_XPATH_NUM);

    // Without a count parameter one slot is read; a non-numeric count raises JspTagException. For
    // example, a count of "2" reads the xpath and expression parameters suffixed 0 and 1.
    int num = numobj==null?1:parseInt(numobj,DEFAULT_XPATH_NUM);
    
    m_XPath = new ICriterion[num];
    
   
    for (int x=0;x<num;x++) {
        String xpath = readStringNonEmpty (request, DEFAULT_XPATH_ROOT+x);
        String expr = readStringNonEmpty (request, DEFAULT_EXPR_ROOT+x);
        // The expression may be null when only the xpath parameter is present.
        m_XPath[x] = xpath==null?null:new XPathCriterion(xpath,expr,0,m_textParseMethod);
    }
}

/**
 * A missing parameter becomes "".
 */
private static String readStringNonNull(ServletRequest request, String name)
{
    String value = request.getParameter(name);
    return value == null ? "" : value;
}

/**
 * Both a missing and an empty parameter give null; whitespace-only values are returned as they
 * are.
 */
private static String readStringNonEmpty(ServletRequest request, String name)
{
    String value = request.getParameter(name);
    return "".equals(value) ? null : value;
}

/**
 * Wraps the parse failure with the parameter name and raw value as message arguments.
 */
private int parseInt(String value, String name)
    throws JspTagException
{
    try {
        return Integer.parseInt(value);
    }
    catch (NumberFormatException exc) {
        throw MaeUtils.asJspTagException
            (pageContext,
             exc,
             "parameterNotNumeric_excMsg_param_value",
             new Object[] { name, value });
    }
}

/**
 * Absent or empty gives null; anything else must parse or a JspTagException is thrown.
 */
private Integer readInt(ServletRequest request, String name)
    throws JspTagException
{
    String valueStr = request.getParameter(name);
    return valueStr == null || "".equals(valueStr)
        ? null
        : new Integer(parseInt(valueStr, name));
}

/**
 * Same rules as readInt for long values such as result page ids.
 */
private Long readLong(ServletRequest request, String name)
    throws JspTagException
{
    String valueStr = request.getParameter(name);
    if (valueStr == null || "".equals(valueStr))
        return null;
    try {
        return Long.valueOf(valueStr);
    }
    catch (NumberFormatException exc) {
        throw MaeUtils.asJspTagException
            (pageContext,
             exc,
             "parameterNotNumeric_excMsg_param_value",
             new Object[] { name, valueStr });
    }
}

/**
 * Reads every value of a multi-valued parameter, skipping empty strings, and copies the kept
 * values into an exact-size array. For example, ["3", "", "7"] gives [3, 7]. Null when nothing
 * remains; one non-numeric value aborts with JspTagException.
 */
private int[] readIntValues(ServletRequest request, String name)
    throws JspTagException
{
    String[] valuesStr = request.getParameterValues(name);
    if (valuesStr == null)
        return null;

    int num = valuesStr.length;
    int[] oversizedValues = new int[num];
    int valueNum = 0;
    for (int ct = 0; ct < num; ++ct) {
        String valueStr = valuesStr[ct];
        if (valueStr == null || "".equals(valueStr))
            continue;
        try {
            int value = Integer.parseInt(valueStr);
            oversizedValues[valueNum++] = value;
        }
        catch (NumberFormatException exc) {
            throw MaeUtils.asJspTagException
                (pageContext,
                 exc,
                 "parameterNotNumeric_excMsg_param_value",
                 new Object[] { name, valueStr });
        }
    }
    if (valueNum == 0)
        return null;

    int[] values = new int[valueNum];
    for (int ct = 0; ct < valueNum; ++ct)
        values[ct] = oversizedValues[ct];
    
    return values;
}

/**
 * For each parameter starting with baseName and having a non-empty value, the rest of the name is
 * split on '-' into integers. The resulting array maps to the value. Non-numeric tokens are
 * dropped, so "12-x-40" gives [12, 40]. A name with no numeric token is skipped, and null is
 * returned when no entry was added.
 */
private Map readIntArrayStringMap(ServletRequest request, String baseName)
    throws JspTagException
{
    int baseNameLength = baseName.length();
    Map map = null;
    Enumeration en = request.getParameterNames();
    while (en.hasMoreElements()) {
        String name = (String) en.nextElement();
        if (!name.startsWith(baseName))
            continue;
        String value = request.getParameter(name);
        if (null == value || value.equals("")) 
        	continue;

        StringTokenizer st =
            new StringTokenizer(name.substring(baseNameLength), "-");
        int int_array[] = new int[st.countTokens()];
        for (int i = 0; i < int_array.length; ++i) {
            try {
                int_array[i] = Integer.parseInt(st.nextToken());
                if(map == null)
                    map = new HashMap();
            }
            catch (NumberFormatException exc) {
                // The loop bound reads int_array.length on each pass, so shrinking removes the
                // slot from the remaining count, and --i refills the same slot from the next
                // token.
                int[] shrunk = new int[int_array.length - 1];
                System.arraycopy(int_array, 0, shrunk, 0, shrunk.length);
                int_array = shrunk;
                --i; // refill this slot of the shrunk array with the next token
            }
        }
        if (int_array.length == 0)
            continue;
        map.put(int_array, value);
    }
    return map;
}

/**
 * The suffix after baseName must be a whole integer, otherwise the parameter is skipped. That
 * parameter's values go through readIntValues, so a non-numeric value raises an exception and
 * all-empty values are skipped. Null when nothing was added.
 */
private Map readIntIntArrayMap(ServletRequest request, String baseName)
    throws JspTagException
{
    int baseNameLength = baseName.length();
    Map map = null;
    Enumeration en = request.getParameterNames();
    while (en.hasMoreElements()) {
        String name = (String) en.nextElement();
        if (!name.startsWith(baseName))
            continue;

        String indexStr = name.substring(baseNameLength);
        try {
            int index = Integer.parseInt(indexStr);
            int[] values = readIntValues(request, name);
            if (values == null)
                continue;
            if(map == null)
                map = new HashMap();
            map.put(new Integer(index), values);
        }
        catch (NumberFormatException exc) {
            continue;
        }
    }
    return map;
}

/**
 * Builds a date from "<prefix><day suffix>", month and year parameters. All three must be present
 * and non-empty, otherwise null is returned.
 */
private java.util.Date readDate
    (ServletRequest request, String prefix)
    throws JspTagException
{
    String
        dayParam = prefix + DEFAULT_DATE_SUFFIX_DAY,
        monthParam = prefix + DEFAULT_DATE_SUFFIX_MONTH,
        yearParam = prefix + DEFAULT_DATE_SUFFIX_YEAR;
    if (request.getParameter(dayParam) == null
            || request.getParameter(monthParam) == null
            || request.getParameter(yearParam) == null)
        return null;

    Integer
        day = readInt(request, dayParam),
        month = readInt(request, monthParam),
        year = readInt(request, yearParam);

    if (day == null || month == null || year == null)
        return null;

    Calendar calendar = createStandardCalendar();
    // Months arrive 1-based and Calendar months are 0-based, so 1 becomes JANUARY. The time is
    // midnight GMT. The calendar is lenient by default, so day 31 of month 2 rolls into the next
    // month.
    calendar.set(
        year.intValue(),
        month.intValue() - 1,
        day.intValue(),
        0,
        0,
        0);
    return calendar.getTime();
}

/**
 * Current time on a GMT calendar with US locale, shared by the period and range code so dates do
 * not depend on the server's default zone.
 */
private static Calendar createStandardCalendar()
{
    return new GregorianCalendar(TimeZone.getTimeZone("GMT+0:00"), Locale.US);
}

/**
 * Search object for a new search. readRequest sets it from the named attribute or to null, and
 * doStartTag builds it with getQuery when still null.
 */
ISearchInfo m_searchObject = null;

/**
 * Copies each non-null criteria field into a fresh ItemSearch. The base item key sets the branch
 * first, and m_branch then overrides it. m_site must be non-null, which readBaseItem ensures on
 * this path.
 */
private ISearchInfo getQuery()
    throws JspException, ResourceException, AuthorizationException
{
    ItemSearch query = new ItemSearch();


    query.setResultsPerPage(m_resultsPerPage);
    
    if (m_baseItem != null)
        query.setBranch(m_baseItem.getKey());
    
    query.setSite(m_site.getKey());
    
    if (m_nameQuery != null)
        query.setCriterion(m_nameQuery);

    query.setDeep(m_deep);
    if (m_additionalSql != null)
        query.setAdditionalSql(expandSql(m_additionalSql));
        
    if (m_mimeTypeQuery != null)
        query.setCriterion(m_mimeTypeQuery);
     
    if (m_freeQuery != null)
        query.setCriterion(m_freeQuery);

    if (m_searchType != null)
        query.setTextSearchType(m_searchType);
        
    if (m_types != null)
        query.setItemType(m_types);

    if (m_authors != null)
        query.setAuthors(m_authors);

    if (m_groups != null)
        query.setGroups(m_groups);

    if (m_statuses != null)
        query.setStatuses(m_statuses);

    if (m_startDate != null)
        query.setStartDate(m_startDate);

    if (m_endDate != null)
        query.setEndDate(m_endDate);

    if (m_resultsPerPage != null)
        query.setResultsPerPage(m_resultsPerPage);

    if (m_maxResults != null)
        query.setMaxResults(m_maxResults);

    if (m_sortOrder != null)
        query.setSortOrder(m_sortOrder);

    if (m_indexes != null)
        query.setIndexValues(m_indexes);
    
    if (m_collections != null)
        query.setCollections(m_collections);
    
    if (m_locales != null)
        query.setLocales(m_locales);
    
    if (m_fields != null) {
        // Existing criteria of the class with this simple name are removed before the field
        // criteria are added; XPath criteria below follow the same rule.
        query.removeAllCriteronClass("FieldSearchCriterion");
        for (int i = 0; i < m_fields.length; ++i) {
                query.addCriterion(m_fields[i]);
        }
    }
    
    if (m_branch != null)
        query.setBranch(m_branch);

    if (m_XPath != null) {
        query.removeAllCriteronClass("XPathCriterion");
        for (int x=0; x<m_XPath.length; x++) {
            if (m_XPath[x] != null) {
                query.addCriterion(m_XPath[x]);
            }            
        }
    }
    return query;
}

// Substitutes :name host variables with quoted page attribute values

private String expandSql(String unparsedSql)
{
    // A colon followed by a Java identifier start is replaced, together with the identifier, by
    // sqlParamToString's text. For example, "x = :id" becomes "x = 42" when attribute id is the
    // Integer 42. ":1" is left as it is, and without a colon the input is returned unchanged.
    int firstColon = unparsedSql.indexOf(':');
    if (firstColon == -1)
        return unparsedSql;

    char[] raw = unparsedSql.toCharArray();
    int num = raw.length;
    StringBuffer buff = new StringBuffer(num * 2 + 16);
    int start = 0;

    int off = firstColon;
    charloop:
    while (off < num - 1) {
        char c = raw[off++];
        if (c != ':')
            continue;
        char first;
        while (true) {
            if (off >= num)
                break charloop;
            first = raw[off++];
            if (first != ':')
                break;
        }
        if (!Character.isJavaIdentifierStart(first))
            continue;

        // It's probably a host variable.
        // Commit what we have so far to the buffer.

        buff.append(raw, start, off - 2 - start);

        // Parse the host variable.

        int paramStart = off - 1;
        for (; off < num && Character.isJavaIdentifierPart(raw[off]); ++off)
            ;
        String param = new String(raw, paramStart, off - paramStart);

        // Make sure the host variable is expanded.

        buff.append(sqlParamToString(param));

        // Copying resumes after the variable name, so the name itself is not emitted.
        start = off;
    }

    // Append the final part.

    buff.append(raw, start, num - start);
    return buff.toString();
}

/**
 * findAttribute searches page, request, session and application scope in that order. A missing
 * attribute gives NULL, numbers are written bare, and booleans become TRUE or FALSE. Any other
 * value is quoted: a backslash goes before each listed special character, and single quotes are
 * doubled. For example, O'Neil-Smith becomes 'O''Neil\-Smith'.
 */
private String sqlParamToString(String param)
{

    Object arg = pageContext.findAttribute(param);
    if (arg == null)
        return "NULL";

    if (arg instanceof Number)
        return arg.toString();

    if (arg instanceof Boolean)
        return ((Boolean) arg).booleanValue() ? "TRUE" : "FALSE";

    String raw = arg.toString();
    int num = raw.length();
    int escapes = 0;
    for (int ct = 0; ct < num; ++ct) {
        switch (raw.charAt(ct)) {
        case '-':
        case '?':
        case '*':
        case ',':
        case '[':
        case ']':
        case '{':
        case '}':
        case '(':
        case ')':
        case '|':
        case '\\':
        case '=':
        case '>':
        case '&':
        case '~':
        case '\'':
        case ';':
            ++escapes;
            break;
        }
    }
    // With nothing to escape, the text is only wrapped in single quotes.
    if (escapes == 0)
        return '\'' + raw + "\'";


    int escapedNum = num + escapes;
    char[] escaped = new char[escapedNum];
    int escapedOff = escapedNum;
    // The first pass counted escapes to size the array exactly, so filling from the end lets each
    // added character land just before its source character with one falling index.
    for (int ct = num - 1; ct >= 0; --ct) {
        char c = raw.charAt(ct);
        escaped[--escapedOff] = c;
        switch (c) {
        case '-':
        case '?':
        case '*':
        case ',':
        case '[':
        case ']':
        case '{':
        case '}':
        case '(':
        case ')':
        case '|':
        case '\\':
        case '&':
        case '~':
        case '=':
        case '>':
        case ';':
            escaped[--escapedOff] = '\\';
            break;

        case '\'':
            escaped[--escapedOff] = '\'';
            break;
        }
    }
    return '\'' + new String(escaped) + '\'';
}



//////////////////////////////////////////////////////////////////////////////
//
// Start tag
//

public int doStartTag() throws JspException
{
    // A request with a page key fetches the stored page. Otherwise the attribute object or a query
    // built by getQuery is searched and optionally stored under m_searchObjectID. Checked failures
    // become JspTagException. EVAL_BODY_INCLUDE lets the body read the id attribute and the totals
    // attribute.
    try {
        readRequest();

        Mediasurface ms = getMediasurface();
        SecurityContextHandle ctx = getSecurityContextHandle();
        SearchResultPage resultPage;
        if (m_pageKey == null) {
        		if(m_searchObject == null){
                m_searchObject = getQuery();
            }
            resultPage = ms.search(ctx, m_searchObject);
            if (m_searchObjectID != null) pageContext.setAttribute(m_searchObjectID,m_searchObject,m_searchObjectScope);
        }
        else
            resultPage = ms.getSearchPage(ctx, m_pageKey);
        m_resultPage = resultPage;

        HttpServletRequest
            request = (HttpServletRequest) pageContext.getRequest();
        // A null page still yields a URL value, with null links and zero counts, so the page can
        // read it.
        if (resultPage == null) {
            m_itemQueryUrl
                = new ItemQueryUrlValue
                    (null,
                     null,
                     null,

                     null,
                     null,
                     null,

                     0,
                     0);
        }
        else {
            // The request URL is the base, so a relative target resolves against the current page.
            URL baseUrl
                = new URL(request.getRequestURL().toString());
            m_itemQueryUrl
                = new ItemQueryUrlValue
                    (resultPage.hasNext()
                        ? pageUrl(baseUrl, m_target, resultPage.getNextPageKey())
                        : null,
                     resultPage.hasPrevious()
                         ? pageUrl
                             (baseUrl, m_target, resultPage.getPreviousPageKey())
                         : null,
                     pageUrl(baseUrl, m_target, resultPage.getPageKey()),
                     
                     resultPage.hasNext()
                        ? pageUrlString(m_target, resultPage.getNextPageKey())
                        : null,
                     resultPage.hasPrevious()
                         ? pageUrlString
                             (m_target, resultPage.getPreviousPageKey())
                         : null,
                     pageUrlString(m_target, resultPage.getPageKey()),
                     
                     resultPage.getTotalPageCount(),
                     resultPage.getPageNumber());
        }

        if (m_id != null)
            pageContext.setAttribute(m_id, m_itemQueryUrl, m_scope);
        
        pageContext.setAttribute(SCRIPT_RESULTS_RETURNED, resultPage==null?new Integer(0):new Integer(resultPage.getTotalHits()), PageContext.PAGE_SCOPE);
        // The next and previous fragments come from the relative URLs, HTML-escaped, and are empty
        // when absent. The start format receives both.
        if (isEnvelope()) {
            m_next = conditionalUrlFromString(m_nextFormat, m_itemQueryUrl.getRelativeNextPage());
            m_previous = conditionalUrlFromString(m_previousFormat, m_itemQueryUrl.getRelativePreviousPage());
            JspWriter out = pageContext.getOut();
            out.print(envelope(m_startFormat));
            // The default listing runs only inside the default envelope.
            if (isBody()) {
                out.print(m_defaultBodyStart);
                runDefault(out, m_resultPage);
            }
        }
    }
    catch (MalformedURLException exc) {
        throw MaeUtils.asJspTagException
            (pageContext, exc, "malformedURLException_excMsg");
    }
    catch (IOException ex) {
        throw MaeUtils.asJspTagException
            (pageContext, ex, "chainedException_excMsg");
    }
    catch (SearchException ex) {
        throw MaeUtils.asJspTagException
            (pageContext, ex, "chainedException_excMsg");
    }
    catch (ResourceException ex) {
        throw MaeUtils.asJspTagException
            (pageContext, ex, "chainedException_excMsg");
    }
    catch (AuthorizationException ex) {
        throw MaeUtils.asJspTagException
            (pageContext, ex, "chainedException_excMsg");
    }
    return EVAL_BODY_INCLUDE;
}

/**
 * Prints nothing for a null page. For zero results it prints the configured no-results part,
 * cached in m_noResultsDefault. Otherwise each result is numbered base + ct and formatted into one
 * buffer that is printed once; for example, page 2 at 20 per page numbers 21 to 40.
 */
void runDefault(JspWriter out, SearchResultPage resultPage)
    throws IOException, JspException
{
    if (resultPage == null)
        return;

    int base = getBaseResultNumber();
    SearchResult[] results = resultPage.getSearchResults();
    StringBuffer buff = new StringBuffer();

    int num = results.length;
    if (num == 0)
    {
        if (m_noResultsDefault == null)
        {
        	m_noResultsDefault =
                Defaults.getPart(SearchResultsTag.TAG_NAME, CONFIG_NO_RESULTS);
        }
        out.println(m_noResultsDefault);
    }
    else
    {
        for (int ct = 0; ct < num; ++ct) {
            m_context.setResultNumber(base + ct);
            m_defaultFormat.format(results[ct], buff);
        }
        out.print(buff.toString());
    }
}

//////////////////////////////////////////////////////////////////////////////
//
// End tag
//

public int doEndTag() throws JspException
{
    // Mirrors doStartTag's output, printing the body end before the envelope end. An IOException
    // is dropped, and clearDown still runs.
    if (isEnvelope()) {
        try {
            JspWriter out = pageContext.getOut();
            if (isBody())
                out.print(m_defaultBodyEnd);
            out.print(envelope(m_endFormat));
        }
        catch (IOException exc) {
        }
    }
    clearDown();

    return EVAL_PAGE;
}

////////////////////////////////////////////////////////////////////////////////
//
// Utility methods
//

private String conditionalUrl(MessageFormat format, URL url)
{
    // A null URL gives an empty string without formatting, so no link markup is emitted.
    if (url == null)
        return "";

    m_holder1[0] = url.toExternalForm();
    return format.format(m_holder1).toString();
}

private String conditionalUrlFromString(MessageFormat format, String url)
{
    if (url == null)
        return "";

    // The URL is HTML-escaped before insertion into the configured markup.
    m_holder1[0] = StringUtils.escapeHtml(url);
    return format.format(m_holder1).toString();
}

/**
 * Uses the current m_next and m_previous, which doEndTag reuses unchanged from doStartTag.
 */
private String envelope(MessageFormat format)
{
    m_holder2[0] = m_next;
    m_holder2[1] = m_previous;
    return format.format(m_holder2).toString();
}

private URL pageUrl
  (URL baseUrl,
   String baseSpec,
   SearchResultPageKey pageKey)
  throws MalformedURLException
{

    // Appends site id, user id, result page id and the URL-encoded target to the target spec,
    // using '?' or '&' depending on whether it already holds a query. The page number is omitted
    // for page 1, which getPageNumber reads back as 1. The result is resolved against baseUrl into
    // an absolute URL.
    long
        targetResultPageId = pageKey.getSessionId();
    int
        targetPageNumber = pageKey.getPageNumber();
    SiteKey
        targetSiteKey = pageKey.getSiteKey();
    UserKey
        targetUserKey = pageKey.getUserKey();

    return
        new URL
            (baseUrl,
                baseSpec
                    + (baseSpec.indexOf('?') == -1 ? '?' : '&')
                    + DEFAULT_SITE_ID + '=' + Integer.toString(targetSiteKey.getIntKey())
                    + '&'
                    + DEFAULT_USER_ID + '=' + Integer.toString(targetUserKey.getIntKey())
                    + '&'
                    + DEFAULT_RESULT_PAGE_ID + '=' + Long.toString(targetResultPageId)
                    + '&'
                    + DEFAULT_TARGET + '=' + URLEncoder.encode(baseSpec)
                    + '&'
                    + (targetPageNumber == 1
                            ? ""
                            : DEFAULT_PAGENO + '=' + Integer.toString(targetPageNumber))
            );
}

private String pageUrlString
    (String target,
    SearchResultPageKey pageKey)
{

    // Builds the same query string as pageUrl but returns it relative to the target, without
    // resolving against the request URL.
    long targetResultPageId = pageKey.getSessionId();
    int targetPageNumber = pageKey.getPageNumber();
    SiteKey targetSiteKey = pageKey.getSiteKey();
    UserKey targetUserKey = pageKey.getUserKey();

    return
    target
        + (target.indexOf('?') == -1 ? '?' : '&')
        + DEFAULT_SITE_ID + '='
        + Integer.toString(targetSiteKey.getIntKey())
        + '&'
        + DEFAULT_USER_ID + '='
        + Integer.toString(targetUserKey.getIntKey())
        + '&'
        + DEFAULT_RESULT_PAGE_ID + '='
        + Long.toString(targetResultPageId)
        + '&'
        + DEFAULT_TARGET + '='
        + URLEncoder.encode(target)
        + '&'
        + (targetPageNumber == 1
            ? ""
            : DEFAULT_PAGENO + '='
                + Integer.toString(targetPageNumber));
}

public void clearDown()
{
    // The superclass state is reset first, then every attribute and per-request field returns to
    // its declared default.
    super.clearDown();
    
    m_id = null;
    m_scope = DEFAULT_SCOPE;
    m_body = null;
    m_envelope = null;
    m_deep = true;
    m_resultsPerPage = null;
    m_additionalSql = null;

    m_baseItem = null;
    m_site = null;
    m_next = null;
    m_previous = null;

    m_resultPage = null;
    m_itemQueryUrl = null;
    m_pageNo = 1;
    m_pageKey = null;
    
    m_nameQuery = null;
    m_freeQuery = null;
    m_mimeTypeQuery = null;
    m_searchType = null;
    m_types = null;
    m_authors = null;
    m_groups = null;
    m_statuses = null;
    m_startDate = null;
    m_endDate = null;
    m_maxResults = null;
    m_sortOrder = null;
    m_fields = null;
    m_indexes = null;
    m_collections = null;
    m_locales = null;
    m_branch = null;
    m_XPath = null;
    
    m_textParseMethod = 0;

    m_noResultsDefault = null;
    
    m_searchObjectID = null;
    m_searchObjectScope = PageContext.PAGE_SCOPE;
    m_searchObjectName = null;
    m_searchStringParserClass = null;
    m_searchStringParserMethod = null;
}

private boolean isBody()
{
    // Exact, case-sensitive match; any other value turns the body off.
    return "default".equals(m_body);
}

private boolean isEnvelope()
{
    return "default".equals(m_envelope);
}

private static MessageFormat getPartFormat (String part)
{

    // Loads the configured pattern for this tag and part, builds a MessageFormat from it, and sets
    // US as its locale.
    String pattern = Defaults.getPart(TAG_NAME, part);
    MessageFormat format = new MessageFormat(pattern);
    format.setLocale(Locale.US);
    return format;
}

}
