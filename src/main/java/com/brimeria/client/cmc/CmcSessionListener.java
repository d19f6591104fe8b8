package com.brimeria.client.cmc;

import com.brimeria.client.IItem;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Releases the item that a console session holds locked for editing when the session ends.
 * The locked items are kept in the context attribute "com.brimeria.cmc.lockeditems", a map
 * from session id to item.
 */
public class CmcSessionListener implements HttpSessionListener
{
	private static ServletContext s_servletContext;

	/**
	 * Names the application context for containers whose sessions do not give it
	 */
	public static void SetServletContext(ServletContext context)
	{
		s_servletContext = context;
	}

	public void sessionCreated(HttpSessionEvent event)
	{
	}

	public void sessionDestroyed(HttpSessionEvent event)
	{
		ServletContext context = (s_servletContext != null) ? s_servletContext : event.getSession().getServletContext();
		Map lockedItems = (Map) context.getAttribute("com.brimeria.cmc.lockeditems");
		if (lockedItems == null)
		{
			return;
		}
		IItem item;
		synchronized (lockedItems)
		{
			item = (IItem) lockedItems.remove(event.getSession().getId());
		}
		if (item != null)
		{
			try
			{
				item.abandonChanges();
			}
			catch (Exception e)
			{
				context.log("Could not release the lock on item " + item.getKey() + ": " + e.getMessage());
			}
		}
	}
}
