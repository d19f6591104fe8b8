<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="transfer" value="${requestScope['com.brimeria.client.servlets.transfer-target']}"/>
<html>
<head><title>Transfer properties</title></head>
<body class="ms-properties">
<h1>Transfer properties</h1>
<c:if test="${not empty transfer}"><h2>Transfer <c:out value="${transfer.name}"/></h2></c:if>
</body>
</html>
