<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<ms:defineObjects/>
<ms:item id="shown" name="requestItem" verb="display">
<html>
<head><title><ms:itemFullName><%= formValue %></ms:itemFullName></title></head>
<body class="Standard">
<h1><ms:itemFullName><%= formValue %></ms:itemFullName></h1>
<ms:itemFields body="default" envelope="default"/>
</body>
</html>
</ms:item>
