<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="transfer" value="${requestScope['com.brimeria.client.servlets.transfer-target']}"/>
<html>
<head><title>Asset transfer administration</title></head>
<body class="ms-admin">
<h1>Asset transfer administration</h1>
<c:if test="${not empty transfer}">
<h2>Transfer <c:out value="${transfer.name}"/></h2>
<ul>
<li><a href="?view=ms-admin&amp;jsp=impact-report">Impact report</a></li>
<li><a href="?view=ms-admin&amp;cmcaction=breaklock">Break the lock</a></li>
</ul>
</c:if>
</body>
</html>
