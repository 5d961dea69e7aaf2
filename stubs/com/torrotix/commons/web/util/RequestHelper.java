/*
 * Stand-in for the maker's commons class of this name, which no registry serves: only the
 * members that webext calls, written from those callers.
 */
package com.torrotix.commons.web.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers.
 */
public class RequestHelper {

    /**
     * True for a client that is not a web browser: every browser's User-Agent carries
     * "Mozilla/", while tools (curl, Wget, Java, scripts) send none or another one.
     */
    public boolean isToolUserAgent(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return userAgent == null || !userAgent.contains("Mozilla/");
    }
}
