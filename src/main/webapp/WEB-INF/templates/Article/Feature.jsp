<%@ page contentType="text/html; charset=UTF-8" import="com.brimeria.client.IItem" %>
<% IItem item = (IItem) request.getAttribute("requestItem"); %>
<html>
<head><title><%= item.getFullName() %></title></head>
<body class="Feature">
<h1>Feature: <%= item.getFullName() %></h1>
<p><strong><%= item.getFieldValue("headline") %></strong></p>
<p><%= item.getFieldValue("body") %></p>
</body>
</html>
