<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<ms:defineObjects/>
<ms:item id="shown" name="requestItem" verb="display">
<html>
<%-- A title holds plain text, so no in-situ markup goes into it. --%>
<ms:contentType value="text/plain"/>
<head><title><ms:itemFullName><%= formValue %></ms:itemFullName></title></head>
<ms:contentType value="text/html"/>
<body class="Notice">
<h1><ms:itemFullName><%= formValue %></ms:itemFullName></h1>
<div class="text"><ms:txtParagraphs><ms:escapeHtml><%= requestItem.getFieldValue("text") %></ms:escapeHtml></ms:txtParagraphs></div>
<ms:txtConditional exp='<%= requestItem.getFieldValue("note") %>' treatEmptyAsNull="true">
<p class="note">Note: <ms:conditionalExp/></p>
</ms:txtConditional>
<%-- The name is edited in place at the top only. --%>
<ms:inSitu mode="false"/>
<p class="footer">End of notice: <ms:itemFullName><%= formValue %></ms:itemFullName></p>
</body>
</html>
</ms:item>
