<%@ page contentType="text/html; charset=UTF-8" import="com.brimeria.client.IItem" %>
<% IItem item = (IItem) request.getAttribute("requestItem"); %>
<html>
<head><title><%= item.getFullName() %></title></head>
<body class="Summary">
<h1><%= item.getFullName() %></h1>
<p><%= item.getFieldValue("headline") %></p>
</body>
</html>
