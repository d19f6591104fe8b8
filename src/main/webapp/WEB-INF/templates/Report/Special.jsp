<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<ms:defineObjects/>
<html>
<head><title><%= requestItem.getFullName() %></title></head>
<body class="Special">
<h1>Special report: <%= requestItem.getFullName() %></h1>
<p><strong><%= requestItem.getFieldValue("headline") %></strong></p>
</body>
</html>
