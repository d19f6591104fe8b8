<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- The mistakes the navigation tags check; the parameter "case" picks one. --%>
<% String mistake = request.getParameter("case"); %>
<% if ("noSuchItem".equals(mistake)) { %><ms:branches name="nosuch" body="default"/><% } %>
<% if ("hostsOutside".equals(mistake)) { %><ms:itemAttachPointHosts body="default"/><% } %>
<% if ("branchesWithoutId".equals(mistake)) { %><ms:itemAttachPointBranches>x</ms:itemAttachPointBranches><% } %>
