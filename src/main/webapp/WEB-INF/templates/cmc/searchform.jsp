<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="saved" value="${sessionScope['com.brimeria.cmc.storedsearch']}"/>
<html>
<head><title>Search</title></head>
<body class="searchform">
<h1>Saved search: <c:out value="${saved.searchName}"/></h1>
<p class="description"><c:out value="${saved.searchDescription}"/></p>
<p class="public">${saved['public'] ? 'Public' : 'Private'}</p>
<jsp:include page="searchterms.jsp"/>
</body>
</html>
