<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- the mistakes the relation tags check; the parameter "case" picks one. --%>
<ms:getItem id="rep" itemId="1110"/>
<% String mistake = request.getParameter("case"); %>
<% if ("entryAlone".equals(mistake)) { %><ms:item id="m11" name="rep" verb="display"><ms:itemRelationEntry body="default"/></ms:item><% } %>
<% if ("badType".equals(mistake)) { %><ms:item id="m11b" name="rep" verb="display"><ms:itemRelations types="Nope" body="default"/></ms:item><% } %>
<% if ("notBoolean".equals(mistake)) { %><ms:relations name="rep" returnparents="maybe"/><% } %>
