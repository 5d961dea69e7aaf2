/*
 * Extends the Hibernate table filter with the set of JSON output types a request asks for,
 * defaulting to BASIC.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.commons.web.util.HibernateTableFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

public class WebextTableFilter<T> extends HibernateTableFilter<T> {

    public static String REQUESTED_OUTPUT_TYPES_HEADER = "outputType";

    private Set<JSONOutputType> jsonOutputTypes = new HashSet<JSONOutputType>();

    public WebextTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        super(uriInfo, request, (Class) clazz);

        // Despite the constant's name, the values come from query parameters; each repeated
        // parameter adds a type.
        List<String> outputTypes = uriInfo.getQueryParameters().get(REQUESTED_OUTPUT_TYPES_HEADER);

        if (outputTypes != null && !outputTypes.isEmpty()) {
            for (String outputType : outputTypes) {
                // Names are upper-cased with the English locale so "basic" maps to BASIC; an
                // unknown name makes valueOf throw IllegalArgumentException out of the
                // constructor.
                jsonOutputTypes.add(JSONOutputType.valueOf(outputType.toUpperCase(Locale.ENGLISH)));
            }
        } else {
            jsonOutputTypes.add(JSONOutputType.BASIC);
        }
    }

    public JSONOutputType[] getRequestedOutputTypes() {
        // The set drops duplicates, and the array follows HashSet order, not request order.
        return jsonOutputTypes.toArray(new JSONOutputType[jsonOutputTypes.size()]);
    }

}
