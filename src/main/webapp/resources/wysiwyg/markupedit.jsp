<%@ page import="java.util.Enumeration" %><%--
  The markup editor that the markupEdit tag includes. The tag passes its settings as request
  attributes: wysiwyg.mode (toolbar, shortcuts, mozilla, ewebeditpro or, without a User-Agent,
  auto), wysiwyg.style (a class name for the toolbar), wysiwyg.actionUrl and
  wysiwyg.generateForm. The styles offered are the context attributes wysiwyg.style.<name>, which
  the controller loads from its markup-edit-styles file.
  In the toolbar, shortcuts and mozilla modes the itemFieldMarkup tag writes each markup field as
  an editable area (data-markup-for names its form field) beside a hidden input; the script below
  copies each area into its input when the form is sent. With generateForm the editor writes a
  form of its own that sends its area as "markup" to the actionUrl.
--%><%
String mode = (String) request.getAttribute("wysiwyg.mode");
String style = (String) request.getAttribute("wysiwyg.style");
String actionUrl = (String) request.getAttribute("wysiwyg.actionUrl");
boolean generateForm = "true".equals(request.getAttribute("wysiwyg.generateForm"));
%>
<div class="markupEditToolbar <%= style == null ? "" : style %>" data-mode="<%= mode %>">
<% for (Enumeration names = application.getAttributeNames(); names.hasMoreElements();) {
    String name = (String) names.nextElement();
    if (name.startsWith("wysiwyg.style.")) { %>
<button type="button" onclick="markupEditApply('<%= name.substring(14) %>')"><%= application.getAttribute(name) %></button>
<%  }
} %>
</div>
<% if (generateForm) { %>
<form method="post" action="<%= actionUrl == null ? "" : actionUrl %>">
<div class="markupEdit" contenteditable="true" data-markup-for="markup"></div><input type="hidden" name="markup"/>
<input type="submit" value="Send"/>
</form>
<% } %>
<script>
function markupEditApply(style) {
  var text = String(window.getSelection()).replace(/&/g, "&amp;").replace(/</g, "&lt;");
  document.execCommand("insertHTML", false, "<span class=\"" + style + "\">" + text + "</span>");
}
document.addEventListener("submit", function (event) {
  var areas = event.target.querySelectorAll("[data-markup-for]");
  for (var i = 0; i < areas.length; i++)
    event.target.elements[areas[i].getAttribute("data-markup-for")].value = areas[i].innerHTML;
}, true);
</script>
