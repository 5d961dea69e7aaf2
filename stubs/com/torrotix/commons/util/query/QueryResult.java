/*
 * Stand-in for the maker's commons class of this name, which no registry serves: only the
 * members that webext calls, written from those callers.
 */
package com.torrotix.commons.util.query;

import java.util.List;

/**
 * One page of a query's results.
 */
public class QueryResult<T> {

    private final List<T> results;
    private final int firstIndex;
    private final long totalCount;

    /**
     * @param results The items of this page.
     * @param firstIndex Index of the page's first item in the whole result.
     * @param totalCount Number of items in the whole result.
     */
    public QueryResult(List<T> results, int firstIndex, long totalCount) {
        this.results = results;
        this.firstIndex = firstIndex;
        this.totalCount = totalCount;
    }

    public List<T> getResults() {
        return results;
    }

    /**
     * The Content-Range value for this page, "items FIRST-LAST/TOTAL".
     */
    public String getContentRangeString() {
        return "items " + firstIndex + "-" + (firstIndex + results.size() - 1) + "/" + totalCount;
    }
}
