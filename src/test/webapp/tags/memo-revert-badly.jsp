<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- A mistake: revert without a version, refused when the page is translated. --%>
<ms:getItem id="memo" itemId="802"/>
<ms:actionItem action="revert" name="memo"/>
