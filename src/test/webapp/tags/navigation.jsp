<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- branches and bindings over the guides tree (items 1001 to 1005) and the routes (1010 to 1013). --%>
<ms:getItem id="guides" itemId="1001"/>
<ms:getItem id="south" itemId="1012"/>
<% pageContext.setAttribute("host", guides.getHost()); %>
<html><body>
<ul class="depth1"><ms:branches name="guides" id="br" depth="1"><li><%= br.getLevel() %> <%= br.getName() %></li></ms:branches></ul>
<ul class="below"><ms:branches name="guides" body="default" includeSelf="false" selectedUrl="//localhost:8080/guides/rides/"/></ul>
<ul class="byName"><ms:bindings name="guides" id="kid" sortfield="name" number="2"><li><%= kid.getFullName() %></li></ms:bindings></ul>
<p class="total"><%= pageContext.getAttribute("totalBindings") %></p>
<ul class="second"><ms:bindings name="guides" body="default" sortfield="updated" sortreversed="true" startPosition="2"/></ul>
<ul class="routes"><ms:bindings name="guides" id="route" type="Route"><li><%= route.getFullName() %></li></ms:bindings></ul>
<ul class="byWriter"><ms:bindings name="guides" id="w" status="live" author="writer"><li><%= w.getFullName() %></li></ms:bindings></ul>
<ul class="onHost"><ms:bindings name="host" id="top" type="Guide"><li><%= top.getFullName() %></li></ms:bindings></ul>
<ul class="south"><ms:bindings name="south" id="s" view="Summary"><li><%= s.getFullName() %> <%= sLink.getLinkTypeId() %></li></ms:bindings></ul>
</body></html>
