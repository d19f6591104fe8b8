<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- A search form must name a site or an item: the tag's TEI rejects this page. --%>
<ms:simpleSearchForm target="results.jsp"/>
