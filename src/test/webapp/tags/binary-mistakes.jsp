<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- The mistakes the binary tags check; the parameter "case" picks one. --%>
<ms:login username="editor" password="secret"/>
<ms:getItem id="pic" url="//localhost:8080/banner.png"/>
<% String mistake = request.getParameter("case"); %>
<% if ("bigScale".equals(mistake)) { %><ms:imageManipulation url="/banner.png" uniformScale="big"/><% } %>
<% if ("binaryOnDisplay".equals(mistake)) { %><ms:item id="showBinary" name="pic" verb="display"><ms:itemBinary/></ms:item><% } %>
<% if ("metadataBody".equals(mistake)) { %><ms:item id="showMetadata" name="pic" verb="display"><ms:ItemBinaryMetadata body="x"/></ms:item><% } %>
