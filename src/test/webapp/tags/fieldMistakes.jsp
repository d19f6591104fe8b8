<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- The mistakes the field tags check; the parameter "case" picks one. --%>
<% String mistake = request.getParameter("case"); %>
<ms:getItem id="event" itemId="700"/>
<% if ("noId".equals(mistake)) { %><ms:item id="m1" name="event" verb="display"><ms:itemFields><%= formValue %></ms:itemFields></ms:item><% } %>
<% if ("outside".equals(mistake)) { %><ms:itemFieldShortValue body="default"/><% } %>
<% if ("bare".equals(mistake)) { %><ms:item id="m2" name="event" verb="display"><ms:itemFields id="f"><ms:itemFieldPart/></ms:itemFields></ms:item><% } %>
<% if ("noPart".equals(mistake)) { %><ms:item id="m3" name="event" verb="display"><ms:itemFields id="f"><ms:itemFieldDateValue><ms:itemFieldDatePart><%= dateName %></ms:itemFieldDatePart></ms:itemFieldDateValue></ms:itemFields></ms:item><% } %>
