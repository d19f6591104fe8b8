/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import java.util.List;

/** One page of a search's hits (page numbers from 1). */
public class SearchResultPage {
    private final List<SearchResult> hits;
    private final SearchResultPageKey key;
    private final int perPage;

    SearchResultPage(List<SearchResult> hits, SearchResultPageKey key, int perPage) {
        this.hits = hits;
        this.key = key;
        this.perPage = perPage;
    }

    /** The same hits at the page of the key. */
    SearchResultPage turnTo(SearchResultPageKey other) {
        return new SearchResultPage(hits, other, perPage);
    }

    private SearchResultPageKey page(int number) {
        return new SearchResultPageKey(key.getSiteKey(), key.getUserKey(), key.getSessionId(), number);
    }

    public SearchResultPageKey getPageKey() {
        return key;
    }

    public int getPageNumber() {
        return key.getPageNumber();
    }

    public int getTotalHits() {
        return hits.size();
    }

    public int getResultsPerPage() {
        return perPage;
    }

    public int getTotalPageCount() {
        return Math.max(1, (hits.size() + perPage - 1) / perPage);
    }

    public boolean hasNext() {
        return getPageNumber() < getTotalPageCount();
    }

    public boolean hasPrevious() {
        return getPageNumber() > 1;
    }

    public SearchResultPageKey getNextPageKey() {
        return page(getPageNumber() + 1);
    }

    public SearchResultPageKey getPreviousPageKey() {
        return page(getPageNumber() - 1);
    }

    public SearchResult[] getSearchResults() {
        int from = Math.min(hits.size(), (getPageNumber() - 1) * perPage);
        int to = Math.min(hits.size(), from + perPage);
        return hits.subList(from, to).toArray(new SearchResult[to - from]);
    }
}
