<%@ page contentType="text/html; charset=UTF-8"
    import="com.brimeria.client.Mediasurface,com.brimeria.datatypes.TypeKey,com.brimeria.datatypes.SecurityContextHandle" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    Mediasurface ms = (Mediasurface) application.getAttribute("ms");
    Integer id = (Integer) request.getAttribute("requestItemSystemId");
    pageContext.setAttribute("type", ms.getType((SecurityContextHandle) session.getAttribute("ctx"), new TypeKey(id.intValue())));
%>
<html>
<head><title>Type: <c:out value="${type.name}"/></title></head>
<body class="ms-view">
<h1>Type <c:out value="${type.name}"/></h1>
</body>
</html>
