<%@ page contentType="text/html; charset=UTF-8"
    import="com.brimeria.client.cmc.ColumnBitSet,com.brimeria.datatypes.ItemFilter" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    ColumnBitSet columns = (ColumnBitSet) session.getAttribute("com.brimeria.cmc.columns");
    StringBuffer shown = new StringBuffer();
    for (int i = 0; columns != null && i < ColumnBitSet.COLUMNS; i++)
        if (columns.isColumnVisible(i))
            shown.append(shown.length() == 0 ? "" : ", ").append(columns.getColumnName(i));
    pageContext.setAttribute("shown", shown.toString());
    if (columns != null)
        pageContext.setAttribute("sort", columns.getColumnName(columns.getSortColumnID()) + (columns.sortDescending() ? ", descending" : ", ascending"));
    ItemFilter filter = (ItemFilter) session.getAttribute("com.brimeria.cmc.itemfilter");
    if (filter != null)
        pageContext.setAttribute("filter", "type " + filter.getType() + ", author " + filter.getAuthor() + ", status " + filter.getStatus()
            + ", view " + filter.getFields().get("view"));
%>
<html>
<head><title>Console</title></head>
<body class="ms-browse">
<h1>Console: <c:out value="${sessionScope['com.brimeria.cmc.site'].name}"/></h1>
<p>Logged in since <c:out value="${sessionScope['com.brimeria.cmc.login']}"/>.</p>
<p class="columns">Columns: <c:out value="${shown}"/></p>
<p class="sort">Sorted on <c:out value="${sort}"/></p>
<p class="filter">Filter: <c:out value="${empty filter ? 'none' : filter}"/></p>
<form method="post" action="<c:url value="${applicationScope['com.brimeria.client.servlets.model-prefix']}"/>">
<input type="hidden" name="cmcaction" value="logout">
<input type="submit" value="Log out">
</form>
</body>
</html>
