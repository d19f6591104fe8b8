<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Logged out</title></head>
<body class="logout">
<h1>Logged out</h1>
<p>You are not logged in to the console, or your session has ended.</p>
<p><a href="<c:url value="${applicationScope['com.brimeria.client.servlets.model-prefix']}"/>">Log in</a></p>
</body>
</html>
