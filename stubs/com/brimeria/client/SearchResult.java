/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

/** One hit of a search, with its score. */
public class SearchResult {
    private final IItem item;
    private final int score;

    SearchResult(IItem item, int score) {
        this.item = item;
        this.score = score;
    }

    public IItem getItem() {
        return item;
    }

    public int getScore() {
        return score;
    }
}
