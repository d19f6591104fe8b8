<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- shows the memo /memos/<name> (the parameter "name"): its fields and its history. --%>
<ms:getItem id="memo" url='<%= "//localhost:8080/memos/" + request.getParameter("name") %>'/>
<html><body>
<ms:item id="showMemo" name="memo" verb="display">
<h1><%= memo.getFullName() %></h1>
<ms:itemFields body="default" envelope="default"/>
<ms:itemCollection body="default" envelope="default"/><ms:itemLocale body="default" envelope="default"/>
<ms:itemHistory body="default" envelope="default"/>
</ms:item>
</body></html>
