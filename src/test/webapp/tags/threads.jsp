<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- a discussion's threads in a custom body, one level down. --%>
<ms:getItem id="forum" itemId="1230"/>
<html><body>
<ol><ms:threads name="forum" id="post" depth="1"><li><%= level %> <%= post.getFullName() %></li></ms:threads></ol>
</body></html>
