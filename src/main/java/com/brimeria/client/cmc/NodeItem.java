package com.brimeria.client.cmc;

import java.io.Serializable;

/**
 * What a node of a console tree shows: a host, an item, a transfer or a transfer resource.
 */
public class NodeItem implements Serializable
{
	private final Object m_branchItem;
	private final boolean m_host;
	private final int m_id;
	private final String m_name;

	/**
	 * @param branchItem  the host, item, transfer or transfer resource
	 * @param host  true for a host
	 * @param id  the system id of the host or item
	 * @param name  the name shown for the node
	 */
	public NodeItem(Object branchItem, boolean host, int id, String name)
	{
		m_branchItem = branchItem;
		m_host = host;
		m_id = id;
		m_name = name;
	}

	public boolean isHost()
	{
		return m_host;
	}

	public Object getBranchItem()
	{
		return m_branchItem;
	}

	public int getId()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}
}
