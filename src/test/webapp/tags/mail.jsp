<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- send a mail to the recipients the parameter "to" names; "throwError" as given. --%>
<html><body>
<ms:sendMail sender="web@example.com" recipients='<%= request.getParameter("to") %>' subject="Changed"
    throwError='<%= "true".equals(request.getParameter("throwError")) %>'>The story <%= request.getParameter("story") %> was updated.</ms:sendMail>
<p>Done</p>
</body></html>
