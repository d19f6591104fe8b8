<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- index values on a display page, in the default body and a custom one; ?case=alone puts
     an itemIndexEntry outside itemIndexes. --%>
<ms:getItem id="post" itemId="1231"/>
<ms:getItem id="ferry" itemId="1234"/>
<html><body>
<ms:item id="showPost" name="post" verb="display">
<ms:itemIndexes body="default" envelope="default"/>
<ms:itemIndexes id="index" indexNames="Topic"><p class="<%= formKey %>"><%= index.getName() %>:<ms:itemIndexEntry> <%= formValue %></ms:itemIndexEntry></p></ms:itemIndexes>
</ms:item>
<ms:item id="showFerry" name="ferry" verb="display">
<% if ("alone".equals(request.getParameter("case"))) { %><ms:itemIndexEntry body="default"/><% } %>
<div class="ferry"><ms:itemIndexes body="default"/></div>
</ms:item>
</body></html>
