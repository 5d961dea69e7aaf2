package com.torrotix.commons.webext.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Sets one fixed user name on every request, with no check of credentials or session.
 */
@Deprecated
public class DummyLoginFilter implements Filter {
    private static final Logger log =
            Logger.getLogger(DummyLoginFilter.class);

    /**
     * Read from dummy.username in init; an empty value stops the filter from starting.
     */
    private String dummyUserName = null;


    /**
     * Called by the web container to indicate to a filter
     * that it is being placed into service.
     *
     * @param config
     * @throws javax.servlet.ServletException if the filter cannot be initialized.
     */
    public void init(FilterConfig config) throws ServletException {
        this.dummyUserName = config.getInitParameter("dummy.username");
        Validate.notEmpty(dummyUserName, "dummy.username can not be empty");
    }


    /**
     * Called by the web container to indicate to a filter that it is being
     * taken out of service.
     */
    public void destroy() {
    }


    /**
     * The <code>doFilter</code> method of the Filter is called by the container
     * each time a request/response pair is passed through the chain due to a
     * client request for a resource at the end of the chain. The FilterChain
     * passed in to this method allows the Filter to pass on the request and
     * response to the next entity in the chain.
     *
     * <p/>
     * A typical implementation of this method would follow the following
     * pattern:
     * <p/>
     * 1. Examine the request 2. Optionally wrap the request object with a
     * custom implementation to filter content or headers for input filtering 3.
     * Optionally wrap the response object with a custom implementation to
     * filter content or headers for output filtering 4. Either invoke the next
     * entity in the chain using the FilterChain object (<code>chain.doFilter()</code>), 5. Not
     * pass on the request/response pair to the next entity in the filter chain
     * to block the request processing 6. Directly set headers on the response
     * after invoking the next entity in the filter chain.
     */
    @SuppressWarnings("unchecked")
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        log.trace("Authenticated as " + dummyUserName);
        request.setAttribute(AuthenticatedSessionFilter.CURRENT_USERNAME, dummyUserName);
        filterChain.doFilter(request, response);
    }
}
