<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- adds a memo, sent as a multipart form and bound under /memos/ by its attach point. --%>
<ms:login username="editor" password="secret"/>
<html><body>
<ms:item id="addMemo" verb="add" type="Memo" site="News" save="true" target="/tags/memo.jsp?name=memo9"
    failPage="/tags/memo.jsp?name=memo1">
<form method="post" enctype="multipart/form-data">
<ms:itemFullName body="default"/>
<ms:itemSimpleName body="default"/>
<ms:itemFields body="default"/>
<ms:itemCollection body="default" envelope="default"/><ms:itemLocale body="default" envelope="default"/>
<ms:itemAttachPoints body="default"/>
<ms:itemAuditDescription body="default" envelope="default"/>
<input type="submit" name="<%= submitKey %>" value="Add"/>
</form>
</ms:item>
</body></html>
