package com.torrotix.commons.webext.filters;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.web.util.RequestHelper;
import com.torrotix.commons.webext.util.InstalledProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Lets a request through when a user name is already on the request or session, or when its path
 * matches an allow pattern; otherwise API paths get a 401 and all others are forwarded to a login
 * or forbidden page.
 */
public class AuthenticatedSessionFilter implements Filter {
    private static final Logger log =
            Logger.getLogger(AuthenticatedSessionFilter.class);


    // session/request attribute that we check for logged in user
    public static final String CURRENT_USERNAME = "currentUserName";
    public static final String LOGIN_URL_PARAM = "loginUrl";
    public static final String ALLOW_URLS_PARAM = "allowUrls";
    public static final String API_URLS_PARAM = "apiUrls";

    private static final String DEFAULT_LOGIN_URL = "/WEB-INF/login.jsp";
    private static final String DEFAULT_FORBIDDEN_TF_URL = "/WEB-INF/forbidden.jsp";


    private String loginUrl = DEFAULT_LOGIN_URL;
    private Set<Pattern> allowUrlPatterns = new HashSet<Pattern>();
    private Set<Pattern> apiUrlPatterns = new HashSet<Pattern>();


    /**
     * Called by the web container to indicate to a filter
     * that it is being placed into service.
     *
     * @throws javax.servlet.ServletException if the filter cannot be initialized.
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        // An empty or missing loginUrl parameter keeps the default login page.
        String loginUrl = config.getInitParameter(LOGIN_URL_PARAM);
        if (StringUtils.isNotEmpty(loginUrl)) {
            this.loginUrl = loginUrl;
        }

        String allowUrls = config.getInitParameter(ALLOW_URLS_PARAM);
        allowUrlPatterns.clear();
        if (StringUtils.isNotEmpty(allowUrls)) {
            // Patterns are split on commas and whitespace, so "/public/.*, /css/.*" yields two
            // patterns. A leading separator leaves an empty first token, which compiles to a
            // pattern matching only the empty path.
            for (String patternString : allowUrls.split("[,\\s]+")) {
                allowUrlPatterns.add(Pattern.compile(patternString.trim()));
            }
        }

        String apiUrls = config.getInitParameter(API_URLS_PARAM);
        apiUrlPatterns.clear();
        if (StringUtils.isNotEmpty(apiUrls)) {
            for (String patternString : apiUrls.split("[,\\s]+")) {
                patternString = patternString.trim();
                // Unlike the allow list, empty tokens from leading separators are skipped here.
                if (patternString.length() > 0) {
                    apiUrlPatterns.add(Pattern.compile(patternString));
                }
            }
        }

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
        if (HttpServletRequest.class.isInstance(request) && HttpServletResponse.class.isInstance(response)){
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            // getSession() creates a session when none exists, so every request passing this
            // filter ends up with one.
            HttpSession session = httpRequest.getSession();
    
            //expressly allow access to allow-listed bits of the app
            boolean doAllow = false;
            // Patterns are matched against the decoded, normalized path without the context path
            // and must match the whole of it.
            String path = httpRequest.getServletPath() + StringUtils.defaultString(httpRequest.getPathInfo());
            for (Pattern allow: allowUrlPatterns){
                if (allow.matcher(path).matches()){
                    doAllow = true;
                    break;
                }
            }
    
            // A user set on the request by an earlier filter takes precedence over the session
            // user.
            String authenticatedUser = (String)request.getAttribute(CURRENT_USERNAME);
            if (StringUtils.isEmpty(authenticatedUser)){
                authenticatedUser = (String)session.getAttribute(CURRENT_USERNAME);
            }
            if (StringUtils.isNotEmpty(authenticatedUser)) {
                log.trace("found authenticated user " + authenticatedUser);
                // Copying the session user onto the request lets later code read it from the
                // request alone.
                request.setAttribute(CURRENT_USERNAME, authenticatedUser);
            }
            else if (doAllow){
                log.trace("forwarding for non-authenticated path " + path);
                // Allowed paths with no login still get a fixed user name, so downstream code
                // always finds a non-empty value.
                request.setAttribute(CURRENT_USERNAME, "anthill");
            }
            else {
                // API patterns are matched against the servlet path alone, not the servlet path
                // and path info used for the allow list.
                String servletPath = httpRequest.getServletPath();
                boolean isApi = false;
                for (Pattern api: apiUrlPatterns){
                    if (api.matcher(servletPath).matches()){
                        isApi = true;
                        break;
                    }
                }
                if (isApi){
                    InstalledProperties installedProps = new InstalledProperties();
                    RequestHelper requestHelper = new RequestHelper();
                    
                    // The Basic challenge header is sent only to tool user agents, so browsers do
                    // not raise a login dialog.
                    if (requestHelper.isToolUserAgent(httpRequest)){
                        // Reads installed.properties on every such request; the realm falls back
                        // to "Anthill3" when server.name is empty.
                        String serverName = StringUtils.defaultIfEmpty(installedProps.getProperty("server.name"), "Anthill3");
                        httpResponse.setHeader("WWW-Authenticate", String.format("Basic realm=\"%s\"", serverName));
                    }
                    httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    httpResponse.setContentType("text/plain");
                    OutputStream os = httpResponse.getOutputStream();
                    try {
                        IO.writeText(os, "401 Unauthorized");
                    }
                    finally {
                        IO.close(os);
                    }
                }
                else {
                    // Any value of fromTeamforge, even empty, selects the forbidden page instead
                    // of the login page.
                    if (request.getParameter("fromTeamforge") != null) {
                        httpRequest.getRequestDispatcher(DEFAULT_FORBIDDEN_TF_URL).forward(httpRequest, httpResponse);
                    }
                    else {
                        httpRequest.getRequestDispatcher(loginUrl).forward(httpRequest, httpResponse);
                    }
                }
    
            }
    
        }
        // A 401 body or a forward commits the response, which keeps the blocked request from
        // reaching the chain. Non-HTTP requests always pass through.
        if (!response.isCommitted()) {
            filterChain.doFilter(request, response);
        }
    }
}
