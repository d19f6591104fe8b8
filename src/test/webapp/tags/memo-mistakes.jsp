<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- The mistakes the item form checks; the parameter "case" picks one. --%>
<% String mistake = request.getParameter("case"); %>
<ms:getItem id="memo" itemId="801"/>
<% if ("noType".equals(mistake)) { %><ms:item id="m1" verb="add" site="News"></ms:item><% } %>
<% if ("saveDisplay".equals(mistake)) { %><ms:item id="m2" name="memo" verb="display" save="true"></ms:item><% } %>
<% if ("auditDisplay".equals(mistake)) { %><ms:item id="m3" name="memo" verb="display"><ms:itemAuditDescription body="default"/></ms:item><% } %>
