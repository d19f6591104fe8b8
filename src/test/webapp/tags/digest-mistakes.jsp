<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- The mistakes the gist, theme and thread tags check; the parameter "case" picks one. --%>
<% String mistake = request.getParameter("case"); %>
<ms:getItem id="post" itemId="1231"/>
<% if ("pageScope".equals(mistake)) { %><ms:item id="show" name="post" verb="display"><ms:ItemGists body="default" gistScope="page"/></ms:item><% } %>
<% if ("noId".equals(mistake)) { %><ms:item id="show2" name="post" verb="display"><ms:ItemThemes/></ms:item><% } %>
<% if ("noThread".equals(mistake)) { %><ms:threads name="nosuch" body="default"/><% } %>
