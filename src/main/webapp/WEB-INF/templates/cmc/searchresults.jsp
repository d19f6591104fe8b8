<%@ page contentType="text/html; charset=UTF-8" import="com.brimeria.client.*, com.brimeria.datatypes.SecurityContextHandle" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Search results</title></head>
<body class="searchresults">
<h1>Search</h1>
<jsp:include page="searchterms.jsp"/>
<%
    ItemSearch search = (ItemSearch) session.getAttribute("com.brimeria.cmc.searchobject");
    if (search != null) {
        Mediasurface ms = (Mediasurface) application.getAttribute("ms");
        SearchResultPage found = ms.search((SecurityContextHandle) session.getAttribute("ctx"), search);
%>
<p class="hits"><%= found.getTotalHits() %> found</p>
<ol class="results">
<% for (SearchResult hit : found.getSearchResults()) { %><li><%= hit.getItem().getFullName() %></li>
<% } %></ol>
<% } %>
</body>
</html>
