<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Console</title></head>
<body class="ms-browse">
<h1>Console: <c:out value="${sessionScope['com.brimeria.cmc.site'].name}"/></h1>
<p>Logged in since <c:out value="${sessionScope['com.brimeria.cmc.login']}"/>.</p>
<form method="post" action="<c:url value="${applicationScope['com.brimeria.client.servlets.model-prefix']}"/>">
<input type="hidden" name="cmcaction" value="logout">
<input type="submit" value="Log out">
</form>
</body>
</html>
