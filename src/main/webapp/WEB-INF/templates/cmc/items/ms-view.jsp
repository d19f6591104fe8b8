<%@ page contentType="text/html; charset=UTF-8"
    import="com.brimeria.client.IItem,com.brimeria.client.Mediasurface,com.brimeria.datatypes.ItemKey,com.brimeria.datatypes.SecurityContextHandle" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    Mediasurface ms = (Mediasurface) application.getAttribute("ms");
    Integer id = (Integer) request.getAttribute("requestItemSystemId");
    IItem item = ms.getItem((SecurityContextHandle) session.getAttribute("ctx"), new ItemKey(id.intValue()));
    pageContext.setAttribute("item", item);
%>
<html>
<head><title>Item: <c:out value="${item.fullName}"/></title></head>
<body class="ms-view">
<h1><c:out value="${item.fullName}"/></h1>
<p>Type: <c:out value="${item.type.name}"/>; updated <c:out value="${item.updateDate}"/>.</p>
</body>
</html>
