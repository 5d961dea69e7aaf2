/*
 * Starts an embedded Jetty server in memory for each test, with the webext filters mapped under
 * /app, and sends raw HTTP/1.0 requests through a LocalConnector. EndServlet stands for the
 * application's resources and counts requests that got past every filter, while PageServlet stands
 * for forwarded pages and can sign a user in through the session. Tests read status lines, headers
 * and bodies as text to check which user each filter sets and where requests without one are sent.
 */
package com.torrotix.commons.webext.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the filters in Jetty, mapped as a web application maps them.
 */
public class FiltersTest {
    /**
     * A browser-like User-Agent; the session filter answers API requests carrying it without a
     * Basic challenge.
     */
    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0";

    /**
     * Requests that reached the end of the filter chain.
     */
    private static int chainCalls;

    private Server server;
    private LocalConnector connector;

    /**
     * The application's resources: "fail" makes it throw, otherwise it echoes the request user.
     */
    public static class EndServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // Static because Jetty creates the servlet from its class, so the test cannot reach
            // the instance; start resets it before each test.
            chainCalls++;
            if ("runtime".equals(req.getParameter("fail"))) {
                throw new IllegalStateException("boom");
            }
            if ("servlet".equals(req.getParameter("fail"))) {
                throw new ServletException(new IllegalArgumentException("wrapped"));
            }
            resp.getWriter().print("user=" + req.getAttribute(AuthenticatedSessionFilter.CURRENT_USERNAME));
        }
    }

    /**
     * The application's pages: a "user" parameter signs in, and the page shows its path and the
     * exception attribute.
     */
    public static class PageServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Request parameters survive a forward to the login page, so signing in works through
            // that forward and leaves a session cookie.
            if (req.getParameter("user") != null) {
                req.getSession().setAttribute(AuthenticatedSessionFilter.CURRENT_USERNAME, req.getParameter("user"));
            }
            // The attribute the error page filter is expected to set, as
            // chainErrorsAreForwardedToExceptionPage checks.
            Throwable exception = (Throwable)req.getAttribute("exception");
            resp.getWriter().print(req.getServletPath() + (exception == null ? "" : " " + exception.getMessage()));
        }
    }

    @Before
    public void start() throws Exception {
        // A null login URL leaves the filter's default, which the tests see as /WEB-INF/login.jsp.
        connector = start(null);
        chainCalls = 0;
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Filters run in the order they are added for paths that match, so the error page filter wraps
     * all the others and the user filters act before the session filter checks for a user. A new
     * server per test keeps sessions apart between tests.
     */
    private LocalConnector start(String loginUrl) throws Exception {
        server = new Server();
        LocalConnector local = new LocalConnector(server);
        server.addConnector(local);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/app");
        addFilter(context, new CustomErrorPageFilter(), "/*", "exceptionPage", "/WEB-INF/error.jsp");
        addFilter(context, new DummyLoginFilter(), "/dummy/*", "dummy.username", "dummy");
        addFilter(context, new RequestDefaultUserFilter(), "/guest/*", "default.username", "guest");
        addFilter(context, new RequestOverrideUserFilter(), "/admin/*", "override.username", "admin");
        // The pattern is checked against the path below /app and as a whole: /public/whoami passes
        // but /x/public/whoami does not.
        FilterHolder auth = addFilter(context, new AuthenticatedSessionFilter(), "/*", "allowUrls", "/public/.*");
        // Paths under /rest get a 401 instead of a forward.
        auth.setInitParameter("apiUrls", "/rest");
        auth.setInitParameter("loginUrl", loginUrl);
        context.addServlet(EndServlet.class, "/");
        context.addServlet(EndServlet.class, "/rest/*");
        context.addServlet(PageServlet.class, "*.jsp");
        server.setHandler(context);
        server.start();
        return local;
    }

    private FilterHolder addFilter(ServletContextHandler context, Filter filter, String path, String name, String value) {
        FilterHolder holder = new FilterHolder(filter);
        holder.setInitParameter(name, value);
        context.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
        return holder;
    }

    /**
     * The whole HTTP/1.0 response: status line, headers and body.
     */
    private String getResponse(String uri, String... headers) throws Exception {
        // HTTP/1.0 needs no Host header and the connection closes after one response.
        StringBuilder request = new StringBuilder("GET " + uri + " HTTP/1.0\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        return connector.getResponse(request.append("\r\n").toString());
    }

    private String get(String uri, String... headers) throws Exception {
        String response = getResponse(uri, headers);
        // Skips the four characters of the first CRLF CRLF, leaving only the body.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    private String signIn(String user) throws Exception {
        // Without a session the request is forwarded to the login page, where PageServlet stores
        // the user; the body is that page's path.
        String response = getResponse("/app/page?user=" + user);
        assertTrue(response.endsWith("/WEB-INF/login.jsp"));
        // Takes the name=value pair of the session cookie, the text between "Set-Cookie: " and the
        // first semicolon.
        return "Cookie: " + response.split("Set-Cookie: ")[1].split(";")[0];
    }

    @Test
    public void sessionUserPassesAndIsSetOnRequest() throws Exception {
        String cookie = signIn("bob");
        // The sign-in request never reached EndServlet.
        assertEquals(0, chainCalls);
        assertEquals("user=bob", get("/app/page", cookie));
        assertEquals("user=bob", get("/app/rest/whoami", cookie));
        assertEquals(2, chainCalls);
    }

    @Test
    public void allowListedPathPassesWithFixedUser() throws Exception {
        assertEquals("user=anthill", get("/app/public/whoami"));
        assertEquals("/WEB-INF/login.jsp", get("/app/x/public/whoami"));
        // Dot segments do not carry the request into the allow-listed path.
        assertEquals("/WEB-INF/login.jsp", get("/app/public/../page"));
    }

    @Test
    public void apiPathWithoutUserGets401() throws Exception {
        String tool = getResponse("/app/rest/whoami", "User-Agent: curl/7.88.1");
        assertTrue(tool.startsWith("HTTP/1.1 401 "));
        assertTrue(tool.endsWith("\r\n\r\n401 Unauthorized"));
        assertTrue(tool.contains("\r\nContent-Type: text/plain\r\n"));
        // The realm matches the server.name value that InstalledTest reads from
        // installed.properties.
        assertTrue(tool.contains("\r\nWWW-Authenticate: Basic realm=\"Test Server\"\r\n"));

        String browser = getResponse("/app/rest/whoami", "User-Agent: " + BROWSER);
        assertTrue(browser.startsWith("HTTP/1.1 401 "));
        // A browser gets the same 401, but without the challenge header.
        assertFalse(browser.contains("WWW-Authenticate"));
        assertEquals(0, chainCalls);
    }

    @Test
    public void otherPathsAreForwardedToLoginOrForbiddenPage() throws Exception {
        assertEquals("/WEB-INF/login.jsp", get("/app/whoami", "User-Agent: " + BROWSER));
        // With no User-Agent, this query parameter alone leads to the forbidden page instead of
        // the login page.
        assertEquals("/WEB-INF/forbidden.jsp", get("/app/whoami?fromTeamforge"));
        assertEquals(0, chainCalls);

        // Restarts with a custom login URL; the @After method stops this second server.
        server.stop();
        connector = start("/WEB-INF/signin.jsp");
        assertEquals("/WEB-INF/signin.jsp", get("/app/whoami"));
    }

    @Test
    public void chainErrorsAreForwardedToExceptionPage() throws Exception {
        assertEquals("/WEB-INF/error.jsp boom", get("/app/public/x?fail=runtime"));
        // A ServletException shows the message of its cause, not its own.
        assertEquals("/WEB-INF/error.jsp wrapped", get("/app/public/x?fail=servlet"));
    }

    @Test
    public void userFiltersSetTheirUser() throws Exception {
        assertEquals("user=dummy", get("/app/dummy/whoami"));
        assertEquals("user=guest", get("/app/guest/whoami"));
        assertEquals("user=admin", get("/app/admin/whoami"));

        String cookie = signIn("bob");
        // The default user applies only when there is no session user, while the override replaces
        // bob.
        assertEquals("user=bob", get("/app/guest/whoami", cookie));
        assertEquals("user=admin", get("/app/admin/whoami", cookie));
    }

    @Test
    public void emptyParameterFailsInit() throws Exception {
        // Gives an empty string for every parameter name.
        FilterConfig empty = new FilterConfig() {
            public String getFilterName() {
                return "empty";
            }
            public ServletContext getServletContext() {
                return null;
            }
            public String getInitParameter(String name) {
                return "";
            }
            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        };
        Filter[] filters = {new CustomErrorPageFilter(), new DummyLoginFilter(),
                new RequestDefaultUserFilter(), new RequestOverrideUserFilter()};
        for (Filter filter : filters) {
            try {
                // Each of these filters must refuse the empty value with IllegalArgumentException.
                filter.init(empty);
                fail(filter + " started with an empty parameter");
            }
            catch (IllegalArgumentException expected) {
                // init refused
            }
        }
    }
}
