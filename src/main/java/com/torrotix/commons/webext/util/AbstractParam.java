package com.torrotix.commons.webext.util;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Represents a parameter to a REST method.  Implementing classes
 * are intended to encapsulate logic for parsing and converting
 * raw parameter strings into objects of type V.
 *
 * @param <V> Type to convert the parameter to.
 */
public abstract class AbstractParam<V> {
    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(AbstractParam.class);

    /**
     * Original parameter string.
     */
    private final String originalParam;
    /**
     * Converted object.
     */
    private V value;

    /**
     * Container constructor.
     *
     * @param param Original parameter string.
     */
    public AbstractParam(String param) {
        this.originalParam = param;
    }

    /**
     * Constructor.
     * 
     * @param value
     */
    public AbstractParam(V value) {
        this.value = value;
        // With no original string, getValue never calls parse as long as the given value is
        // non-null.
        this.originalParam = null;
    }
    
    /**
     * Gets the value.  If this value has not been parsed yet, it is parsed
     * before it is returned.
     *
     * @return Parsed value of the object.
     *
     * @throws WebApplicationException if the original parameter
     * string cannot be parsed.
     *
     */
    public V getValue() {
        // A null result from parse is not remembered, so parse runs again on every call.
        if (value == null) {
            try {
                this.value = parse(originalParam);
            }
            catch (WebApplicationException e) {
                // WebApplicationExceptions thrown by parse keep their own response rather than
                // being turned into a 400.
                throw e;
            }
            catch (Throwable e) {
                // Any other failure, including Errors, is wrapped with the response built by
                // onError.
                throw new WebApplicationException(e, onError(originalParam, e));
            }
        }

        return value;
    }

    /**
     * Gets the original parameter value as a String.
     *
     * @return Original parameter value.
     */
    public String getOriginalParam() {
        return originalParam;
    }

    /**
     * Returns the String representation of the value.
     *
     * @return {@code getValue().toString()}
     */
    @Override
    public String toString() {
        return getValue().toString();
    }

    /**
     * Converts the String parameter value to the proper type.
     * <p/>
     * This method should never be called directly (this method exists
     * to force subclasses to implement it).  Clients use getValue() to
     * handle the lazily-parsed V class member.
     *
     * @param param String representation of the parameter value.
     *
     * @return Converted parameter value.
     *
     * @throws Throwable if an error occurs.
     */
    protected abstract V parse(String param) throws Throwable;

    /**
     * Handles the case when a parameter cannot be converted to the proper
     * type.
     *
     * @param param Erroneous parameter string.
     * @param e Exception thrown attempting conversion.
     *
     * @return A 400 Bad Request response (403 Forbidden for a SecurityException)
     * with an entity containing an error message.
     */
    protected Response onError(String param, Throwable e) {
        log.debug(e.getMessage(), e);
        // If it's a security error, return HTTP 403
        if (e instanceof SecurityException) {
            // Security failures map to 403 and everything else to 400, both with the same message
            // text.
            return Response.status(Response.Status.FORBIDDEN).
                    entity(getErrorMessage(param, e)).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).
                    entity(getErrorMessage(param, e)).build();
        }
    }

    /**
     * Creates a useful error message for display when a parameter cannot
     * be converted to the proper type.
     *
     * @param param Erroneous parameter string.
     * @param e Exception thrown attempting conversion.
     *
     * @return String with the error message.
     */
    protected String getErrorMessage(String param, Throwable e) {
        // A null param prints as "null"; for example "Invalid parameter: abc (bad id)".
        return "Invalid parameter: " + param + " (" + e.getMessage() + ")";
    }
    
    protected UUID attemptUUIDConversion(String string) {
        return JSONUtilities.attemptUUIDConversion(string);
    }

    /**
     * Throws an appropriate HTTP 404 not found exception.
     *
     * @param responseText Text for entity body.
     *
     * @throws WebApplicationException with
     * status code 404 and content type text/plain.
     */
    protected void throwNotFoundException(String responseText) {
        throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).
                entity(responseText).type(MediaType.TEXT_PLAIN_TYPE).build());
    }
}
