<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- an edit form that binds the ferry (item 1013) where its attach points are ticked. --%>
<ms:login username="editor" password="secret"/>
<ms:getItem id="ferry" itemId="1013"/>
<html><body>
<ms:item id="bindFerry" name="ferry" verb="edit" save="true" target="/tags/navigation.jsp">
<form method="post" action="bind.jsp">
<ms:itemAttachPoints body="default"/>
<input type="submit" name="<%= submitKey %>" value="Save"/>
</form>
</ms:item>
</body></html>
