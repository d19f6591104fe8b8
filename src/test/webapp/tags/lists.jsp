<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- an item's relations, inline parents and translations in custom bodies, and its children in a display form. --%>
<ms:getItem id="rep" itemId="1110"/>
<ms:getItem id="quote" itemId="1113"/>
<html><body>
<ms:relations name="rep" id="p" sortfield="name" sortreversed="true"><p class="rel"><%= p.getFullName() %> of <%= pLink.getParentItem().getFullName() %></p></ms:relations>
<ms:inlines name="quote" id="q" returnparents="true"><p class="in"><%= q.getFullName() %></p></ms:inlines>
<ms:translations name="rep" id="t" locale="French"><p class="fr"><%= t.getFullName() %></p></ms:translations>
<ms:translations name="rep" id="e" locale="English"><p class="en"><%= e.getFullName() %></p></ms:translations>
<ms:item id="show11" name="rep" verb="display">
<ms:itemRelations body="default"/>
<ms:itemTranslations id="tt"><ms:itemTranslationsEntry body="default" envelope="default"/></ms:itemTranslations>
<ms:itemInlines types="Quote" body="default"/>
</ms:item>
</body></html>
