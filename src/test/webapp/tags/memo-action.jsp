<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- the workflow action "action" on the memo /memos/<name>; the parameter "name" picks it. --%>
<ms:login username="editor" password="secret"/>
<ms:getItem id="memo" url='<%= "//localhost:8080/memos/" + request.getParameter("name") %>'/>
<% String action = request.getParameter("action"); %>
<html><body>
<% if ("signOff".equals(action)) { %><ms:actionItem action="signOff" name="memo" id="moved" auditMessage="Looks right"/><p><%= moved.getTypeStatus().getStatus().getName() %></p><% } %>
<% if ("reject".equals(action)) { %><ms:actionItem action="reject" name="memo" id="rejected"/><p><%= rejected.getTypeStatus().getStatus().getName() %></p><% } %>
<% if ("revert".equals(action)) { %><ms:actionItem action="revert" name="memo" version="1" auditMessage="Back to one"/><% } %>
<% if ("delete".equals(action)) { %><ms:actionItem action="delete" name="memo"/><% } %>
<% if ("notItem".equals(action)) { %><ms:actionItem action="delete" name="nothing"/><% } %>
<p>done</p>
</body></html>
