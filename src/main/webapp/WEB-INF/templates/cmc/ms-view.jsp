<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Console: <c:out value="${requestTypeID}"/></title></head>
<body class="ms-view">
<h1><c:out value="${requestTypeID}"/> <c:out value="${requestItemID}"/></h1>
</body>
</html>
