<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- J10: a simple and an advanced search form over the library site; both post to results.jsp. --%>
<ms:login username="ann" password="secret"/>
<html><body>
<ms:simpleSearchForm site="Library" target="results.jsp"/>
<ms:advancedSearchForm site="Library" target="results.jsp" envelope="default">
<%= postMarker %>
<p><ms:searchFreeText body="default"/></p>
<p><ms:searchItemName body="default"/></p>
<p><ms:searchTypes body="default" envelope="default"/></p>
<p><ms:searchAuthors body="default" envelope="default"/></p>
<p><ms:searchStatuses body="default" envelope="default"/></p>
<p><ms:searchSortOrder body="default"/></p>
</ms:advancedSearchForm>
</body></html>
