package com.brimeria.client.cmc;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.NoSuchElementException;

/**
 * The site tree of the console: the site's host at the root, with the items bound under it
 * added as the user opens the branches.
 */
public class SiteTree extends BranchTree
{
	private final ISite m_site;

	public SiteTree(ISite site)
	{
		m_site = site;
	}

	public ISite getSite()
	{
		return m_site;
	}

	/**
	 * Adds a host as a root node and returns its number
	 */
	public int addHost(IHost host) throws AuthorizationException, ResourceException
	{
		return addNode(new NodeItem(host, true, host.getKey().getIntKey(), host.getName()), -1);
	}

	/**
	 * Adds the items under the given node
	 * @param setLastUpdated  whether the node becomes the last updated node
	 */
	public void add(IItem[] children, int parentNode, boolean setLastUpdated) throws AuthorizationException, ResourceException
	{
		for (int i = 0; i < children.length; i++)
		{
			addNode(newNodeItem(children[i]), parentNode);
		}
		setOpenByNode(parentNode, true);
		if (setLastUpdated)
		{
			setLastUpdatedNode(parentNode);
		}
	}

	/**
	 * Removes the nodes of the item: only those under the given parent item if one is given,
	 * otherwise all of them
	 */
	public void removeItem(IItem item, boolean deleteAllSiblings, NodeItem parent)
	{
		int id = item.getKey().getIntKey();
		for (int i = 0; i < m_nodes.size(); i++)
		{
			TreeNode node = getTreeNode(i);
			if (node.isRemoved() || node.getNodeItem().getId() != id)
			{
				continue;
			}
			if ((parent == null) || deleteAllSiblings
				|| ((node.getParent() >= 0) && (getTreeNode(node.getParent()).getNodeItem().getId() == parent.getId())))
			{
				removeNode(i);
			}
		}
	}

	/**
	 * Adds the item under every node of the given parent item
	 * @throws NoSuchElementException if the parent is not in the tree
	 */
	public void bindToItem(IItem child, int parentItemId) throws AuthorizationException, ResourceException
	{
		boolean found = false;
		int size = m_nodes.size();
		for (int i = 0; i < size; i++)
		{
			TreeNode node = getTreeNode(i);
			if (!node.isRemoved() && node.getNodeItem().getId() == parentItemId)
			{
				addNode(newNodeItem(child), i);
				found = true;
			}
		}
		if (!found)
		{
			throw new NoSuchElementException("Item " + parentItemId + " is not in the site tree");
		}
	}

	private static NodeItem newNodeItem(IItem item) throws AuthorizationException, ResourceException
	{
		return new NodeItem(item, false, item.getKey().getIntKey(), item.getFullName());
	}
}
