<%@ page contentType="text/html; charset=UTF-8"
    import="com.torrotix.commons.webext.filters.AuthenticatedSessionFilter, org.apache.commons.lang.StringEscapeUtils" %>
<%-- The application's plain sign-in stand-in: a posted user name is taken as it is, with no password. --%>
<%
    String userName = request.getParameter("userName");
    if ("POST".equals(request.getMethod()) && userName != null && userName.length() > 0) {
        session.setAttribute(AuthenticatedSessionFilter.CURRENT_USERNAME, userName);
    }
    Object signedIn = session.getAttribute(AuthenticatedSessionFilter.CURRENT_USERNAME);
%>
<html>
<body>
<% if (signedIn != null) { %>
<p>Signed in as <%= StringEscapeUtils.escapeHtml(signedIn.toString()) %>.</p>
<% } else { %>
<form method="post">
    <label>User name <input name="userName"></label>
    <button type="submit">Sign in</button>
</form>
<% } %>
</body>
</html>
