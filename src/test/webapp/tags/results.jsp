<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ms" uri="urn:brimeria-client:ms" %>
<%-- the results of a search posted from search.jsp, a page at a time; look=custom shows each hit in a custom body,
     after the parser named by the parameter "parser", if any, has read the search text. --%>
<%! public static String firstWord(String text) { return text.trim().split(" ")[0]; } %>
<ms:login username="ann" password="secret"/>
<html><body>
<% if ("custom".equals(request.getParameter("look"))) { %>
<ms:searchResults id="q" searchStringParser='<%= request.getParameter("parser") %>'>
<p class="total">Found <%= totalResults %></p>
<ms:searchResultPage id="hit"><p class="hit"><%= resultNumber %>. <%= hit.getItem().getFullName() %></p></ms:searchResultPage>
</ms:searchResults>
<% } else { %>
<ms:searchResults id="q" body="default" envelope="default"/>
<% } %>
</body></html>
