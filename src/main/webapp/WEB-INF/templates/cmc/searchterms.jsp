<%@ page contentType="text/html; charset=UTF-8" import="com.brimeria.client.ItemSearch" %>
<%
    ItemSearch search = (ItemSearch) session.getAttribute("com.brimeria.cmc.searchobject");
    if (search != null) {
        ItemSearch.SortOrder[] sort = search.getSortOrder();
%>
<ul class="terms">
<li>Sort: <%= sort == null ? "none" : sort[0].getField() + (sort[0].isDescending() ? " descending" : " ascending") %></li>
<li>Authors: <%= search.getAuthors() == null ? "any" : java.util.Arrays.asList(search.getAuthors()).toString() %></li>
<li>Types: <%= search.getItemType() == null ? "any" : java.util.Arrays.asList(search.getItemType()).toString() %></li>
<li>Statuses: <%= search.getStatuses() == null ? "any" : java.util.Arrays.asList(search.getStatuses()).toString() %></li>
</ul>
<% } %>
