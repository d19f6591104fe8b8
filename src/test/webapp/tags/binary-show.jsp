<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- the metadata of a binary item, and image URLs that StreamServlet scales and cuts. --%>
<ms:login username="editor" password="secret"/>
<ms:getItem id="pic" url="//localhost:8080/upload.png"/>
<ms:getItem id="banner" url="//localhost:8080/banner.png"/>
<html><body>
<ms:item id="showPic" name="pic" verb="display">
<ms:ItemBinaryMetadata body="default" envelope="default"/>
<ul><ms:ItemBinaryMetadata id="data"><li><%= data.getName() %>: <%= data.getValue() %></li></ms:ItemBinaryMetadata></ul>
</ms:item>
<img class="half" src="<ms:imageManipulation url="<%= banner.getUrl() %>" uniformScale="0.5"/>"/>
<img class="cut" src="<ms:imageManipulation url="<%= banner.getUrl() %>" cutXStart="10" cutYStart="0" cutWidth="20" cutHeight="20" resizeXAxis="8" resizeYAxis="4" maintainRatio="true"/>"/>
</body></html>
