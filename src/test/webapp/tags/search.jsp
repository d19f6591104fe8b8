<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- a simple and an advanced search form over the library site, and one below its shelf item; all post to results.jsp. --%>
<ms:login username="ann" password="secret"/>
<html><body>
<ms:simpleSearchForm site="Library" target="results.jsp"/>
<ms:advancedSearchForm site="Library" target="results.jsp">
<form method="post" action="<%= target %>"><%= postMarker %>
<p><ms:searchFreeText body="default"/></p>
<p><ms:searchItemName body="default"/></p>
<p><ms:searchTypes body="default" envelope="default"/></p>
<p><ms:searchAuthors body="default" envelope="default"/></p>
<p><ms:searchStatuses body="default" envelope="default"/></p>
<p><ms:searchSortOrder body="default"/></p>
<p><ms:searchGroups body="default" envelope="default"/></p>
<p><ms:searchBranches body="default" envelope="default"/></p>
<p><ms:searchFields body="default" envelope="default"/></p>
<p><ms:searchXML body="default"/></p>
<p><ms:searchTextBinary body="default"/></p>
<p><ms:searchDateRange body="default"/></p>
<p><ms:searchMaxResults body="default"/> <ms:searchResultsPerPage body="default"/> <ms:searchPreParseBypass body="default"/></p>
<input type="submit" value="Find"/></form>
</ms:advancedSearchForm>
<ms:advancedSearchForm site="Library" target="results.jsp" body="default" envelope="default"/>
<ms:getItem id="shelf" url="//library:8080/shelf/"/>
<ms:advancedSearchForm name="shelf" target="results.jsp">
<form method="post" action="<%= target %>"><%= postMarker %><ms:itemIndexes body="default" envelope="default"/><input type="submit" value="Find"/></form>
</ms:advancedSearchForm>
</body></html>
