<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- show two items, the first in the default bodies, the second in custom bodies; then
     memo2, which has no collection or locale, in custom bodies. --%>
<ms:login username="editor" password="secret"/>
<ms:getItem id="first" url="//localhost:8080/news/story1"/>
<ms:getItem id="second" itemId="12"/>
<html><body>
<ms:item id="showFirst" name="first" verb="display" envelope="default">
<ms:itemMetadata body="default" envelope="default"/>
<ms:itemSignOffDate body="default"/>
<ms:itemSignOffDatePart part="year" body="default" envelope="default"/>
<ms:itemHistory body="default" envelope="default"/>
</ms:item>
<ms:item id="showSecond" name="second" verb="display">
<h2><ms:itemFullName><%= formValue %></ms:itemFullName></h2>
<p class="simpleName"><ms:itemSimpleName><%= formValue %></ms:itemSimpleName></p>
<p class="comment"><ms:itemComment><%= formValue %></ms:itemComment></p>
<p class="threadable"><ms:itemThreadable><%= formValue %></ms:itemThreadable></p>
<p class="collection"><ms:itemCollection><%= name %>=<%= formValue %></ms:itemCollection></p>
<p class="locale"><ms:itemLocale><%= name %>=<%= formValue %></ms:itemLocale></p>
<p class="signOff"><ms:itemSignOffDatePart part="month"><%= name %></ms:itemSignOffDatePart></p>
<ul><ms:itemHistory id="version"><li><%= version.getVersion() %>.<%= version.getRevision() %> <%= version.getAuditDescription() %></li></ms:itemHistory></ul>
</ms:item>
<ms:item id="showAll" name="second" verb="display" body="default"/>
<ms:getItem id="published" itemId="44"/>
<ms:item id="showFirstDue" name="first" verb="display"><p class="due"><ms:itemSignOffDate>due</ms:itemSignOffDate></p></ms:item>
<ms:item id="showPublished" name="published" verb="display"><p class="due"><ms:itemSignOffDate>due</ms:itemSignOffDate></p></ms:item>
<ms:getItem id="memo" itemId="802"/>
<ms:item id="showMemo" name="memo" verb="display"><p class="memo"><ms:itemCollection><%= name %></ms:itemCollection> <ms:itemLocale><%= name %></ms:itemLocale></p></ms:item>
</body></html>
