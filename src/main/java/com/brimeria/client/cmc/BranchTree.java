package com.brimeria.client.cmc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tree of the console, held in the session: numbered nodes, each open or closed, with one
 * active node and one last updated node.  Node numbers stay fixed; a removed node is only
 * marked removed.
 */
public abstract class BranchTree implements Serializable
{
	/**
	 * A node of the tree
	 */
	public static class TreeNode implements Serializable
	{
		private final NodeItem m_nodeItem;
		private final int m_parent;
		private boolean m_open;
		private boolean m_barren;
		private boolean m_removed;

		TreeNode(NodeItem nodeItem, int parent)
		{
			m_nodeItem = nodeItem;
			m_parent = parent;
		}

		public NodeItem getNodeItem()
		{
			return m_nodeItem;
		}

		public int getParent()
		{
			return m_parent;
		}

		public boolean isRemoved()
		{
			return m_removed;
		}

		public boolean isOpen()
		{
			return m_open;
		}

		public boolean isBarren()
		{
			return m_barren;
		}
	}

	protected final List m_nodes = new ArrayList();
	private int m_activeNode = -1;
	private int m_lastUpdatedNode = -1;

	/**
	 * Adds a node under the parent node (-1 for a root) unless the parent already has one for
	 * the same id, and returns its number
	 */
	protected int addNode(NodeItem nodeItem, int parent)
	{
		int found = findNode(nodeItem.getId(), parent);
		if (found >= 0)
		{
			return found;
		}
		m_nodes.add(new TreeNode(nodeItem, parent));
		return m_nodes.size() - 1;
	}

	/**
	 * Returns the number of the live node for the given id under the given parent node, or -1
	 */
	protected int findNode(int id, int parent)
	{
		for (int i = 0; i < m_nodes.size(); i++)
		{
			TreeNode node = getTreeNode(i);
			if (!node.m_removed && (node.m_parent == parent) && (node.m_nodeItem.getId() == id))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Marks the node and everything below it removed
	 */
	protected void removeNode(int number)
	{
		getTreeNode(number).m_removed = true;
		for (int i = 0; i < m_nodes.size(); i++)
		{
			if (getTreeNode(i).m_parent == number && !getTreeNode(i).m_removed)
			{
				removeNode(i);
			}
		}
		if (m_activeNode == number)
		{
			m_activeNode = getTreeNode(number).m_parent;
		}
	}

	public TreeNode getTreeNode(int node)
	{
		return (TreeNode) m_nodes.get(node);
	}

	/**
	 * @return the active node, or null if none is active
	 */
	public TreeNode getActiveNode()
	{
		return (m_activeNode < 0) ? null : getTreeNode(m_activeNode);
	}

	/**
	 * @param node  the node number, -1 for none
	 */
	public void setActiveNode(int node)
	{
		m_activeNode = node;
	}

	public void setOpenByNode(int node, boolean open)
	{
		getTreeNode(node).m_open = open;
	}

	public void setLastUpdatedNode(int node)
	{
		m_lastUpdatedNode = node;
	}

	/**
	 * Returns what the first live node for the given id shows, or null if no node shows it
	 */
	public NodeItem getNodeItem(int id)
	{
		for (int i = 0; i < m_nodes.size(); i++)
		{
			TreeNode node = getTreeNode(i);
			if (!node.m_removed && node.m_nodeItem.getId() == id)
			{
				return node.m_nodeItem;
			}
		}
		return null;
	}

	/**
	 * Marks every node for the given id as having (or not having) nothing below it
	 */
	public void setBarren(int id, boolean barren)
	{
		for (int i = 0; i < m_nodes.size(); i++)
		{
			TreeNode node = getTreeNode(i);
			if (node.m_nodeItem.getId() == id)
			{
				node.m_barren = barren;
			}
		}
	}

	/**
	 * @return the number of nodes, removed ones included
	 */
	public int getNodeCount()
	{
		return m_nodes.size();
	}

	/**
	 * @return the number of the last updated node, -1 for none
	 */
	public int getLastUpdatedNode()
	{
		return m_lastUpdatedNode;
	}

	/**
	 * @return the number of the active node, -1 for none
	 */
	public int getActiveNodeNumber()
	{
		return m_activeNode;
	}
}
