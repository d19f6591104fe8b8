<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- the form of an item with a field of each kind, the markup field in the markup editor;
     the parameter "item" names the item. --%>
<ms:getItem id="event" itemId='<%= Integer.valueOf(request.getParameter("item")) %>'/>
<html><body>
<ms:item id="editEvent" name="event" verb="edit" save="true" target="/tags/fields.jsp">
<form method="post">
<ms:markupEdit mode="Toolbar" style="plain"/>
<ms:itemFields body="default" envelope="default"/>
<input type="submit" name="<%= submitKey %>" value="Save"/>
</form>
</ms:item>
</body></html>
