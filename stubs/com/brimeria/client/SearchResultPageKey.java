/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.UserKey;

/** Names one page of the results the server keeps for a search (its session id). */
public class SearchResultPageKey {
    private final SiteKey siteKey;
    private final UserKey userKey;
    private final long sessionId;
    private final int pageNumber;

    public SearchResultPageKey(SiteKey siteKey, UserKey userKey, long sessionId, int pageNumber) {
        this.siteKey = siteKey;
        this.userKey = userKey;
        this.sessionId = sessionId;
        this.pageNumber = pageNumber;
    }

    public SiteKey getSiteKey() {
        return siteKey;
    }

    public UserKey getUserKey() {
        return userKey;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
