<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- an item's gists and themes on a display page, in default and custom bodies. --%>
<ms:getItem id="post" itemId="1231"/>
<html><body>
<ms:item id="showPost" name="post" verb="display">
<ms:ItemGists body="default" envelope="default"/>
<ms:ItemGists id="gist" gistScope="field" numParagraphs="1" maxPercent="50">
<p class="fieldGist"><%= gist.getFieldDefinition().getFullName() %>=<%= gist.getGist() %></p></ms:ItemGists>
<ms:ItemThemes body="default" envelope="default"/>
<ms:ItemThemes id="theme" themeScope="field" fields="summary, notes" showFullThemes="false">
<p class="fieldTheme"><%= theme.getTheme() %> in <%= theme.getFieldDefinition().getFullName() %></p></ms:ItemThemes>
</ms:item>
</body></html>
