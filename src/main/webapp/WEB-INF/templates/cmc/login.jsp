<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Console login</title></head>
<body class="login">
<h1>Console login</h1>
<c:if test="${not empty status}"><p class="status"><c:out value="${status}"/></p></c:if>
<form method="post" action="<c:url value="${applicationScope['com.brimeria.client.servlets.model-prefix']}"/>">
<input type="hidden" name="cmcaction" value="verifylogin">
<p><label>User name <input type="text" name="username"></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<p><label><input type="checkbox" name="remember" value="yes"> Remember me</label></p>
<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
