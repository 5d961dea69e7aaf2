/*
 * Joins a base URI and path segments, normalizes away "." and ".." segments, then percent-decodes
 * the whole string as UTF-8.
 */
package com.torrotix.commons.webext.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import javax.ws.rs.core.UriBuilder;

public class URIUtil {

    public String joinAsDecodedUriString(String base, String... parts) {
        UriBuilder uriBuilder = UriBuilder.fromUri(base);

        for (String part : parts) {
            uriBuilder.path(part);
        }

        URI uri = uriBuilder.build();

        URI normalUri = uri.normalize();

        String codedUri = normalUri.toString();

        try {
            // URLDecoder also turns "+" into a space, so the result may hold characters not legal
            // in a URI.
            String decodedUri = URLDecoder.decode(codedUri, "UTF-8");
            return decodedUri;
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is treated as impossible and
            // rethrown as an AssertionError keeping the cause.
            AssertionError error = new AssertionError(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

}
