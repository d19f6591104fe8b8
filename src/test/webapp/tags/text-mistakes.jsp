<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- The mistakes the text and output mode tags check; the parameter "case" picks one. --%>
<% String mistake = request.getParameter("case"); %>
<% if ("outside".equals(mistake)) { %><ms:conditionalExp/><% } %>
<% if ("prependpara".equals(mistake)) { %><ms:txtProcess prependpara="maybe">x</ms:txtProcess><% } %>
<% if ("mode".equals(mistake)) { %><ms:inSitu mode="maybe"/><% } %>
