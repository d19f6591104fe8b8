<%@ page contentType="text/html; charset=UTF-8"
    import="com.brimeria.client.Mediasurface,com.brimeria.datatypes.HostKey,com.brimeria.datatypes.SecurityContextHandle" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    Mediasurface ms = (Mediasurface) application.getAttribute("ms");
    Integer id = (Integer) request.getAttribute("requestItemSystemId");
    pageContext.setAttribute("host", ms.getHost((SecurityContextHandle) session.getAttribute("ctx"), new HostKey(id.intValue())));
%>
<html>
<head><title>Host: <c:out value="${host.name}"/></title></head>
<body class="ms-view">
<h1>Host <c:out value="${host.name}"/></h1>
<p>Site: <c:out value="${host.site.name}"/>.</p>
</body>
</html>
