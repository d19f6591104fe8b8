<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Search results</title></head>
<body class="searchresults">
<h1>Search</h1>
<jsp:include page="searchterms.jsp"/>
</body>
</html>
