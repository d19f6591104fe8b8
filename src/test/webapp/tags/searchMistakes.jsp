<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- The mistakes the search tags check; the parameter "case" picks one. --%>
<% String mistake = request.getParameter("case"); %>
<% if ("outside".equals(mistake)) { %><ms:searchFreeText body="default"/><% } %>
<% if ("noSite".equals(mistake)) { %><ms:searchResults id="q"/><% } %>
<% if ("alone".equals(mistake)) { %><ms:searchResultPage id="hit"/><% } %>
