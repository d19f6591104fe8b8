<%@ page contentType="text/html; charset=UTF-8" import="com.brimeria.client.IItem" %>
<% IItem item = (IItem) request.getAttribute("requestItem"); %>
<html>
<head><title><%= item.getFullName() %></title></head>
<body class="Standard wide">
<h1><%= item.getFullName() %></h1>
<p><%= item.getFieldValue("body") %></p>
</body>
</html>
