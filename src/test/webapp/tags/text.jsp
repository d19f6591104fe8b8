<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- text processing. --%>
<% String none = null; %>
<html><body>
<div class="escaped"><ms:escapeHtml>Fish & "chips" <b></ms:escapeHtml></div>
<div class="lines"><ms:txtLineBreaks>one
two

three</ms:txtLineBreaks></div>
<div class="paras"><ms:txtParagraphs>one
two

three</ms:txtParagraphs></div>
<div class="processed"><ms:txtProcess>a<b
c


d</ms:txtProcess></div>
<div class="prepended"><ms:txtProcess linebreaks="0" paragraphs="1" prependpara="yes">x
y</ms:txtProcess></div>
<div class="shown"><ms:txtConditional exp="Mind the gap">Note: <ms:conditionalExp/></ms:txtConditional></div>
<div class="none"><ms:txtConditional exp="<%= none %>">null</ms:txtConditional></div>
<div class="blank"><ms:txtConditional exp=" " treatEmptyAsNull="true">blank</ms:txtConditional></div>
<div class="nullText"><ms:txtConditional exp=" null " treatNullAsNull="true">null text</ms:txtConditional></div>
<div class="blankShown"><ms:txtConditional exp=" ">[<ms:conditionalExp/>]</ms:txtConditional></div>
</body></html>
