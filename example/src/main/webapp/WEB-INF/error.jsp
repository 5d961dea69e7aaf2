<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<% Throwable exception = (Throwable)request.getAttribute("exception"); %>
<html><body><p>Error: <%= StringEscapeUtils.escapeHtml(String.valueOf(exception.getMessage())) %></p></body></html>
