<%@ page contentType="text/html; charset=UTF-8"
    import="com.brimeria.client.cmc.BranchTree,com.brimeria.client.cmc.SiteTree" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Site tree</title></head>
<body class="sitetree">
<h1>Site tree: <c:out value="${sessionScope['com.brimeria.cmc.site'].name}"/></h1>
<ul>
<%
    SiteTree tree = (SiteTree) session.getAttribute("com.brimeria.cmc.sitetree");
    for (int i = 0; tree != null && i < tree.getNodeCount(); i++) {
        BranchTree.TreeNode node = tree.getTreeNode(i);
        if (node.isRemoved())
            continue;
        String state = (node.isOpen() ? "open" : "closed") + (node.isBarren() ? " barren" : "")
            + (i == tree.getActiveNodeNumber() ? " active" : "") + (i == tree.getLastUpdatedNode() ? " updated" : "");
        pageContext.setAttribute("name", node.getNodeItem().getName());
%>
<li data-node="<%= i %>" data-parent="<%= node.getParent() %>" data-id="<%= node.getNodeItem().getId() %>" class="<%= state %>"><c:out value="${name}"/></li>
<%  } %>
</ul>
</body>
</html>
