<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<ms:defineObjects/>
<ms:item id="shown" name="requestItem" verb="display">
<html>
<head><title><ms:itemFullName><%= formValue %></ms:itemFullName></title></head>
<body class="Summary">
<h1><ms:itemFullName><%= formValue %></ms:itemFullName></h1>
<p><%= requestItem.getFieldValue("headline") %></p>
</body>
</html>
</ms:item>
