<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- connect, log in, get two items (by url and by id) and the objects of the request. --%>
<ms:init url="//localhost/"/>
<ms:login username="editor" password="secret"/>
<ms:getItem id="byUrl" url="//localhost:8080/news/members"/>
<ms:getItem id="byId" itemId="12" scope="request"/>
<ms:defineObjects/>
<html><body>
<p class="byUrl"><%= byUrl.getFullName() %></p>
<p class="byId"><%= byId.getFullName() %></p>
<p class="ctx"><%= ctx.equals(session.getAttribute("ctx")) %></p>
</body></html>
