<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="success" value="${requestScope['com.brimeria.cmc.statussuccess']}"/>
<c:set var="cause" value="${requestScope['com.brimeria.cmc.statusexception']}"/>
<html>
<head><title>Status</title></head>
<body class="status">
<h1>${success ? 'Done' : 'Not done'}</h1>
<div class="message">${requestScope['com.brimeria.cmc.statusmessage']}</div>
<c:if test="${not empty cause}"><p class="cause"><c:out value="${cause.message}"/></p></c:if>
</body>
</html>
