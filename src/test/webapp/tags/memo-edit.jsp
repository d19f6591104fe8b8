<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- edits the memo /memos/<name> (the parameter "name") as the user "user" (password secret). --%>
<ms:login username='<%= request.getParameter("user") %>' password="secret"/>
<ms:getItem id="memo" url='<%= "//localhost:8080/memos/" + request.getParameter("name") %>'/>
<html><body>
<ms:item id="editMemo" name="memo" verb="edit" save="true" target='<%= "/tags/memo.jsp?name=" + request.getParameter("name") %>'
    cancelPage="/tags/memo.jsp?name=memo1">
<form method="post">
<ms:itemFullName body="default"/>
<ms:itemFields body="default"/>
<ms:itemCollection body="default" envelope="default"/><ms:itemLocale body="default" envelope="default"/>
<ms:itemAuditDescription><input name="<%= formKey %>" value="<%= formValue %>"/><%= error %></ms:itemAuditDescription>
<input type="submit" name="<%= submitKey %>" value="Save"/> <input type="submit" name="<%= cancelKey %>" value="Cancel"/>
</form>
</ms:item>
</body></html>
