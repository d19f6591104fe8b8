<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- edit an item's related people by checkboxes and its quotes by the default list. --%>
<ms:getItem id="rep" itemId="1116"/>
<ms:item id="edit11" name="rep" verb="edit" save="true" target="/tags/lists.jsp">
<form method="post">
<ms:itemRelations id="type"><fieldset><legend><%= type.getName() %></legend>
<ms:itemRelationEntry id="person"><label><input type="checkbox" name="<%= formKey %>" value="<%= formValue %>"<%= selected.booleanValue() ? " checked" : "" %>><%= person.getFullName() %></label>
</ms:itemRelationEntry></fieldset></ms:itemRelations>
<ms:itemInlines body="default"/>
<input type="submit" name="<%= submitKey %>" value="Save">
</form>
</ms:item>
