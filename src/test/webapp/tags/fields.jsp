<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- the fields of an event, in the default bodies and in custom bodies. --%>
<ms:getItem id="event" itemId="700"/>
<html><body>
<ms:item id="showEvent" name="event" verb="display">
<ms:itemFields body="default" envelope="default"/>
<ms:itemFields id="fld" fields="summary,category,starts,seats">
<p class="<%= fld.getVariableName() %>"><%= fld.getFullName() %>:<ms:itemFieldShortValue>short <%= formValue %></ms:itemFieldShortValue><ms:itemFieldLongValue>long <%= formValue %></ms:itemFieldLongValue><ms:itemFieldValidValues>one of<ms:fieldValidValuesIterator> <%= validValueName %><%= selected.booleanValue() ? "*" : "" %></ms:fieldValidValuesIterator></ms:itemFieldValidValues><ms:itemFieldDateValue><%= formValue %> in <ms:itemFieldDatePart part="month"><%= dateName %></ms:itemFieldDatePart></ms:itemFieldDateValue></p>
</ms:itemFields>
</ms:item>
</body></html>
