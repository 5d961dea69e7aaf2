<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>Access is forbidden.</p></body></html>
