<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- The mistakes the tags check; the parameter "case" picks one. --%>
<% String mistake = request.getParameter("case"); %>
<% if ("noItem".equals(mistake)) { %><ms:getItem id="x"/><% } %>
<% if ("noUser".equals(mistake)) { %><ms:login username="" password="secret"/><% } %>
<% if ("badPassword".equals(mistake)) { %><ms:login username="editor" password="wrong"/><% } %>
<% if ("noName".equals(mistake)) { %><ms:item id="show" verb="display"></ms:item><% } %>
<% if ("outside".equals(mistake)) { %><ms:itemFullName body="default"/><% } %>
