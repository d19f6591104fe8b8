<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- an edit form with one choice list per index; its post sets the item's values. --%>
<ms:login username="editor" password="secret"/>
<ms:getItem id="post" itemId="1234"/>
<html><body>
<ms:item id="editPost" name="post" verb="edit" save="true" target="/tags/indexes.jsp">
<form method="post">
<ms:itemIndexes body="default" envelope="default"/>
<input type="submit" name="<%= submitKey %>" value="Save">
</form>
</ms:item>
</body></html>
