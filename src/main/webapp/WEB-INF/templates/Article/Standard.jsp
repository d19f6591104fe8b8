<%@ page contentType="text/html; charset=UTF-8" import="com.brimeria.client.IItem" %>
<% IItem item = (IItem) request.getAttribute("requestItem"); %>
<html>
<head><title><%= item.getFullName() %></title></head>
<body class="Standard">
<h1><%= item.getFullName() %></h1>
<p><%= item.getFieldValue("body") %></p>
<% if (request.getAttribute("ms-in-situ-editing") != null) { %><p class="in-situ">In-situ editing</p><% } %>
</body>
</html>
