<%@ page contentType="text/html; charset=UTF-8"
    import="com.brimeria.client.ITransfer,com.brimeria.client.cmc.BranchTree,com.brimeria.client.cmc.ImpactReport,java.io.IOException,java.net.URLEncoder" %>
<%!
    /** Writes the node, and the nodes below it while it is open, as list items with links that open or close it. */
    private static void writeNode(JspWriter out, String treeName, BranchTree tree, int number) throws IOException {
        BranchTree.TreeNode node = tree.getTreeNode(number);
        String state = node.isBarren() ? "barren" : node.isOpen() ? "open" : "closed";
        String name = node.getNodeItem().getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String link = "?view=ms-admin&amp;cmcaction=impactreportupdate&amp;treename=" + treeName + "&amp;st_node=" + number
            + "&amp;st_selectednode=" + number;
        out.print("<li class=\"" + state + "\">" + name);
        if (number > 0 && !node.isBarren())
            out.print(node.isOpen()
                ? " <a href=\"" + link + "&amp;st_hiddenFields=" + number + "&amp;st_visibleFields=&amp;st_item=\">close</a>"
                : " <a href=\"" + link + "&amp;st_hiddenFields=&amp;st_visibleFields=&amp;st_item=" + node.getNodeItem().getId() + "\">open</a>");
        if (node.isOpen()) {
            out.print("<ul>");
            for (int i = 0; i < tree.getNodeCount(); i++)
                if (tree.getTreeNode(i).getParent() == number && !tree.getTreeNode(i).isRemoved())
                    writeNode(out, treeName, tree, i);
            out.print("</ul>");
        }
        out.println("</li>");
    }
%>
<%
    // The report of the transfer that the page is for, kept in the session and made anew for another transfer
    String treeName = request.getParameter("treename");
    if (treeName == null)
        treeName = "com.brimeria.client.cmc.impactreport";
    ITransfer transfer = (ITransfer) request.getAttribute("com.brimeria.client.servlets.transfer-target");
    ImpactReport report = (ImpactReport) session.getAttribute(treeName);
    if (transfer != null && (report == null || !transfer.equals(report.getRootItem().getBranchItem()))) {
        report = new ImpactReport(transfer);
        session.setAttribute(treeName, report);
    }
%>
<html>
<head><title>Impact report</title></head>
<body class="impact-report">
<h1>Impact report</h1>
<% if (report == null) { %>
<p>No transfer is open.</p>
<% } else { %>
<ul><% writeNode(out, treeName, report, 0); %></ul>
<% } %>
</body>
</html>
