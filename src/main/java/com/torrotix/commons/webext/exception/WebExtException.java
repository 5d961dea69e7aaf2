/*
 * Turns a message and a numeric HTTP status into a JAX-RS exception whose response entity is that
 * message.
 */
package com.torrotix.commons.webext.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class WebExtException extends WebApplicationException {
    private static final long serialVersionUID = -4638951217150147223L;

    public WebExtException(String message, int status) {
        super(Response.status(status).entity(message).build());
    }
}
