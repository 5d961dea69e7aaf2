package com.torrotix.commons.webext.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * If there is neither a "user identifier" in the request (request.getAttribute()) or
 * session (request.getSession().getAttribute()), this filter will set the "user identifier" in
 * the request to the value provided in the "default.username" param of the filter. If either of
 * those values are found, they will be used in place of the "default.username" value.
 */
public class RequestDefaultUserFilter implements Filter {
    private static final Logger log = Logger.getLogger(RequestDefaultUserFilter.class);

    /**
     * Set once in init from default.username, which must not be empty.
     */
    private String defaultUserName = null;


    /**
     * Called by the web container to indicate to a filter
     * that it is being placed into service.
     *
     * @param config
     * @throws ServletException if the filter cannot be initialized.
     */
    public void init(FilterConfig config) throws ServletException {
        this.defaultUserName = config.getInitParameter("default.username");
        Validate.notEmpty(defaultUserName, "default.username can not be empty");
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
        // Only the request attribute is read here; non-HTTP requests have no session user to
        // check.
        String requestUserName = (String)request.getAttribute(AuthenticatedSessionFilter.CURRENT_USERNAME);
        String sessionUserName = null;
        
        if (HttpServletRequest.class.isInstance(request)) {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            // getSession() creates a session if there is none.
            sessionUserName = (String)httpRequest.getSession().getAttribute(AuthenticatedSessionFilter.CURRENT_USERNAME);
        }
        
        String msg = "Found request user %s and session user %s";
        log.debug(String.format(msg, requestUserName, sessionUserName));
        
        // The default applies only when both are empty. A session user alone is left on the
        // session and is not copied onto the request.
        if (StringUtils.isEmpty(requestUserName) && StringUtils.isEmpty(sessionUserName)) {
            log.debug("Setting request user to " + defaultUserName);
            request.setAttribute(AuthenticatedSessionFilter.CURRENT_USERNAME, defaultUserName);
        }
        
        filterChain.doFilter(request, response);
    }
}
