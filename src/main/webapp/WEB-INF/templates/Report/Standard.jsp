<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<ms:defineObjects/>
<html>
<head><title><%= requestItem.getFullName() %></title></head>
<body class="Standard">
<h1><%= requestItem.getFullName() %></h1>
<p><%= requestItem.getFieldValue("body") %></p>
<h2>People</h2>
<ul><ms:relations name="requestItem" body="default"/></ul>
<h2>Quotes</h2>
<ul><ms:inlines name="requestItem" body="default"/></ul>
<h2>Translations</h2>
<ul><ms:translations name="requestItem" body="default"/></ul>
</body>
</html>
