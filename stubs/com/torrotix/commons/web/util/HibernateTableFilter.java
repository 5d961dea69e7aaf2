/*
 * Stand-in for the maker's commons class of this name, which no registry serves: webext calls
 * only its constructor, so it holds only that.
 */
package com.torrotix.commons.web.util;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

/**
 * Superclass of table filters built from a REST request.
 */
public class HibernateTableFilter<T> {

    public HibernateTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<T> clazz) {
        super();
    }
}
