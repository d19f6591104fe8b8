<%@ page contentType="text/html; charset=UTF-8" import="com.brimeria.client.IItem" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- choose the template record that renders an item in the site's default view (view 1). --%>
<ms:getItem id="rep" itemId="1117"/>
<% session.setAttribute("com.brimeria.cmc.site", rep.getSite());
   session.setAttribute("com.brimeria.cmc.templateviewid", "1"); %>
<ms:item id="tpl11" name="rep" verb="edit" save="true" target="/reports/weather">
<form method="post">
<ms:itemTemplates id="recordType"><% IItem[] records = recordType.getAllItems();
 for (int i = 0; i < records.length; i++) { %><label><input type="radio" name="<%= formKey %>" value="<%= records[i].getKey() %>"<%= templates.containsValue(records[i]) ? " checked" : "" %>><%= records[i].getFullName() %></label>
<% } %></ms:itemTemplates>
<input type="submit" name="<%= submitKey %>" value="Save">
</form>
</ms:item>
