<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- J9: a discussion's threads, depth first, in the default body and in a custom one. --%>
<ms:getItem id="forum" itemId="1230"/>
<html><body>
<ms:threads name="forum" body="default"/>
<ol><ms:threads name="forum" id="post" depth="1"><li><%= level %> <%= post.getFullName() %></li></ms:threads></ol>
</body></html>
