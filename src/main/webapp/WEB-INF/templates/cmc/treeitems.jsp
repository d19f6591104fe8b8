<%@ page contentType="text/html; charset=UTF-8"
    import="com.brimeria.client.IHost,com.brimeria.client.IItem,com.brimeria.client.Mediasurface,com.brimeria.datatypes.HostKey,com.brimeria.datatypes.ItemKey,com.brimeria.datatypes.SecurityContextHandle" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    Mediasurface ms = (Mediasurface) application.getAttribute("ms");
    SecurityContextHandle ctx = (SecurityContextHandle) session.getAttribute("ctx");
    Integer id = (Integer) request.getAttribute("requestItemSystemId");
    IItem[] children;
    if ("hosts".equals(request.getAttribute("requestTypeID"))) {
        IHost host = ms.getHost(ctx, new HostKey(id.intValue()));
        pageContext.setAttribute("branch", host.getName());
        children = host.getStructure(0).getChildItems();
    } else {
        IItem item = ms.getItem(ctx, new ItemKey(id.intValue()));
        pageContext.setAttribute("branch", item.getFullName());
        children = item.getStructure(1, true).getChildItems();
    }
    pageContext.setAttribute("children", children);
%>
<html>
<head><title>Items under <c:out value="${branch}"/></title></head>
<body class="treeitems">
<h1>Items under <c:out value="${branch}"/></h1>
<ul>
<c:forEach var="child" items="${children}"><li><c:out value="${child.fullName}"/></li>
</c:forEach>
</ul>
</body>
</html>
