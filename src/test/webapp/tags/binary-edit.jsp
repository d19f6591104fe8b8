<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- upload a file to a binary item in a multipart edit form, with the preview snippets in a
     custom body, or (parameter "defaults") in the default bodies. --%>
<ms:login username="editor" password="secret"/>
<ms:getItem id="pic" url="//localhost:8080/upload.png"/>
<html><body>
<ms:item id="upload" name="pic" verb="edit" save="true" target="/upload.png">
<form method="post" enctype="multipart/form-data">
<% if (request.getParameter("defaults") == null) { %>
<ms:itemBinaryPreview envelope="default">
<ms:itemBinary><input type="file" name="<%= formKey %>" onchange="<%= updateJavascript %>"/></ms:itemBinary>
<img name="binaryPreview" alt="" onerror="<%= onErrorJS %>"/> <a href="#" onclick="<%= inWindowJS %> return false;">Open</a>
</ms:itemBinaryPreview>
<% } else { %>
<ms:itemBinary body="default" preview="true"/>
<ms:itemBinaryPreview body="default" envelope="default"/>
<% } %>
<input type="submit" name="<%= submitKey %>" value="Upload"/>
</form>
</ms:item>
</body></html>
