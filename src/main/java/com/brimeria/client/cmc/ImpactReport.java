package com.brimeria.client.cmc;

import com.brimeria.client.ITransfer;
import com.brimeria.datatypes.TransferResource;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * The impact report of a transfer: the transfer at the root (node 0, open), its resources
 * below, and the dependents of each resource added as the user opens it.
 */
public class ImpactReport extends BranchTree
{
	public ImpactReport(ITransfer transfer) throws AuthorizationException, ResourceException
	{
		addNode(new NodeItem(transfer, false, 0, transfer.getName()), -1);
		add(transfer.getResources(), 0, false);
	}

	public NodeItem getRootItem()
	{
		return getTreeNode(0).getNodeItem();
	}

	/**
	 * Adds the resources under the given node
	 * @param setLastUpdated  whether the node becomes the last updated node
	 */
	public void add(TransferResource[] resources, int parentNode, boolean setLastUpdated)
	{
		for (int i = 0; i < resources.length; i++)
		{
			addNode(new NodeItem(resources[i], false, resources[i].getId(), resources[i].getName()), parentNode);
		}
		setOpenByNode(parentNode, true);
		if (setLastUpdated)
		{
			setLastUpdatedNode(parentNode);
		}
	}
}
