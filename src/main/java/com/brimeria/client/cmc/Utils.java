package com.brimeria.client.cmc;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthenticationException;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.SelfLoggingException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Static helpers of the content management console.
 */
public abstract class Utils
{
	/** The page name of the status page */
	public static final String STATUS_PAGE = "status";

	/** The request attributes that the status page shows */
	public static final String STATUS_MESSAGE = "com.brimeria.cmc.statusmessage";
	public static final String STATUS_SUCCESS = "com.brimeria.cmc.statussuccess";
	public static final String STATUS_EXCEPTION = "com.brimeria.cmc.statusexception";

	/** The date format used when the "dateformat" setting names none */
	private static final String DEFAULT_DATE_FORMAT = "dd MMM yyyy HH:mm";

	/** The application context, for containers whose sessions do not give it */
	private static ServletContext s_servletContext;

	private Utils() {}

	public static void SetServletContext(ServletContext context)
	{
		s_servletContext = context;
	}

	private static ServletContext getServletContext(HttpServletRequest request)
	{
		return (s_servletContext != null) ? s_servletContext : request.getSession().getServletContext();
	}

	/**
	 * Leaves the message, the success flag and the cause in the request for the status page
	 * and returns the page name of the status page.
	 * @param htmlMessage  the message, as HTML
	 * @param success  whether the action succeeded
	 * @param cause  the exception that made it fail, or null
	 */
	public static String forwardToStatus(HttpServletRequest request, String htmlMessage, boolean success, Throwable cause)
	{
		request.setAttribute(STATUS_MESSAGE, htmlMessage);
		request.setAttribute(STATUS_SUCCESS, Boolean.valueOf(success));
		if (cause == null)
			request.removeAttribute(STATUS_EXCEPTION);
		else
			request.setAttribute(STATUS_EXCEPTION, cause);
		return STATUS_PAGE;
	}

	/**
	 * Returns a setting: the user's preference if there is one, else the administrator's
	 * console property, else the default.
	 */
	public static String getSetting(HttpServletRequest request, String key, String defaultValue)
	{
		HttpSession session = request.getSession();
		Map preferences = (Map) session.getAttribute("com.brimeria.cmc.userpreferences");
		if (preferences != null && preferences.get(key) != null)
			return preferences.get(key).toString();
		Properties adminProperties = (Properties) getServletContext(request).getAttribute("com.brimeria.cmc.adminproperties");
		if (adminProperties != null && adminProperties.getProperty(key) != null)
			return adminProperties.getProperty(key);
		return defaultValue;
	}

	public static boolean getBooleanSetting(HttpServletRequest request, String key, boolean defaultValue)
	{
		String value = getSetting(request, key, null);
		return (value == null) ? defaultValue : value.trim().equalsIgnoreCase("true");
	}

	public static int getIntegerSetting(HttpServletRequest request, String key, int defaultValue)
	{
		String value = getSetting(request, key, null);
		try
		{
			return (value == null) ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Logs the user in to the content server.
	 * @return  the new security context, or null if the user name or password is wrong
	 */
	public static SecurityContextHandle login(ServletContext context, Mediasurface ms, String userName, String password)
		throws SelfLoggingException
	{
		try
		{
			return ms.secureLogin(userName, password);
		}
		catch (AuthenticationException e)
		{
			context.log("Console login refused for " + userName + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Whether the console user may use the view on items of the type.  The answers are kept
	 * per type in the session's access map, which is emptied when the site changes.
	 */
	public static boolean checkViewAccess(HttpServletRequest request, int typeId, String viewName)
	{
		HttpSession session = request.getSession();
		Map accessMap = (Map) session.getAttribute("com.brimeria.cmc.accessmap");
		Integer typeKey = Integer.valueOf(typeId);
		Map typeAccess = (accessMap == null) ? null : (Map) accessMap.get(typeKey);
		Boolean allowed = (typeAccess == null) ? null : (Boolean) typeAccess.get(viewName);
		if (allowed == null)
		{
			try
			{
				Mediasurface ms = (Mediasurface) getServletContext(request).getAttribute("ms");
				SecurityContextHandle ctx = (SecurityContextHandle) session.getAttribute("ctx");
				allowed = Boolean.valueOf(ms.getUser(ctx).hasViewAccess(new TypeKey(typeId), viewName));
			}
			catch (Exception e)
			{
				getServletContext(request).log("Could not check access to view " + viewName + " of type " + typeId + ": " + e.getMessage());
				return false;
			}
			if (accessMap != null)
			{
				if (typeAccess == null)
				{
					typeAccess = new HashMap();
					accessMap.put(typeKey, typeAccess);
				}
				typeAccess.put(viewName, allowed);
			}
		}
		return allowed.booleanValue();
	}

	/**
	 * Whether the console user is an administrator
	 */
	public static boolean isAdminUser(HttpServletRequest request)
	{
		Boolean admin = (Boolean) request.getSession().getAttribute("com.brimeria.cmc.adminuser");
		return (admin != null) && admin.booleanValue();
	}

	/**
	 * Formats the date with the "dateformat" setting in the user's time zone.  The format is
	 * kept in the session; reloadFormat reads the setting again.
	 */
	public static String FormatDate(HttpServletRequest request, Date date, boolean reloadFormat)
	{
		HttpSession session = request.getSession();
		SimpleDateFormat format = (SimpleDateFormat) session.getAttribute("com.brimeria.cmc.dateformat");
		if ((format == null) || reloadFormat)
		{
			format = new SimpleDateFormat(getSetting(request, "dateformat", DEFAULT_DATE_FORMAT));
			TimeZone zone = (TimeZone) session.getAttribute("cmcusertimezone");
			if (zone != null)
				format.setTimeZone(zone);
			session.setAttribute("com.brimeria.cmc.dateformat", format);
		}
		synchronized (format)
		{
			return format.format(date);
		}
	}

	/**
	 * Makes the item the context of the request, as "$<type id>" and "$<item id>"
	 */
	public static void setContextItem(HttpServletRequest request, IItem item) throws AuthorizationException, ResourceException
	{
		setContextItem(request, "$" + item.getType().getKey().getIntKey(), "$" + item.getKey().getIntKey());
	}

	/**
	 * Opens the site tree down to the item and makes its node active; with no item, opens the
	 * site's host.  The tree's root is the site's default host.
	 */
	public static void BuildTreeToBranch(HttpServletRequest request, SiteTree tree, Mediasurface ms, SecurityContextHandle ctx, Integer itemId)
		throws AuthorizationException, ResourceException
	{
		IHost host = tree.getSite().getDefaultHost();
		if (host == null)
			return;
		int node = tree.addHost(host);

		//The path from the top item down to the wanted one
		List path = new ArrayList();
		if (itemId != null)
		{
			for (IItem item = ms.getItem(ctx, new ItemKey(itemId.intValue())); item != null; item = item.getParent())
				path.add(0, item);
		}

		tree.add(host.getStructure(0).getChildItems(), node, false);
		for (int i = 0; i < path.size(); i++)
		{
			IItem item = (IItem) path.get(i);
			int child = tree.findNode(item.getKey().getIntKey(), node);
			if (child < 0)
				break;
			node = child;
			if (i < path.size() - 1)
				tree.add(item.getStructure(1, true).getChildItems(), node, false);
		}
		tree.setActiveNode(node);
	}

	/**
	 * Makes the type and item of a console model URL the context of the request.
	 * The tokens are kept as requestTypeID and requestItemID; a token of the form
	 * "$<number>" is also kept as the Integer requestTypeSystemId or
	 * requestItemSystemId. A null token clears its attributes.
	 */
	public static void setContextItem(HttpServletRequest request, String typeId, String itemId)
	{
		setToken(request, typeId, "requestTypeID", "requestTypeSystemId");
		setToken(request, itemId, "requestItemID", "requestItemSystemId");
	}

	private static void setToken(HttpServletRequest request, String token, String idName, String systemIdName)
	{
		if (token == null)
			request.removeAttribute(idName);
		else
			request.setAttribute(idName, token);
		Integer systemId = null;
		if (token != null && token.startsWith("$"))
		{
			try
			{
				systemId = Integer.valueOf(token.substring(1));
			}
			catch (NumberFormatException exc)
			{
				systemId = null;
			}
		}
		if (systemId == null)
			request.removeAttribute(systemIdName);
		else
			request.setAttribute(systemIdName, systemId);
	}

	/**
	 * Builds a context-relative console model URL, under the model prefix that the default
	 * dispatcher keeps: "<prefix>/<branch or type>/<item>?view=..&version=..&group=..".
	 * Null parts are left out.
	 * @param branch  the branch directory (e.g. "transfers"), which replaces the type if given
	 */
	public static String makeLinkURL(HttpServletRequest request, String view, String typeId, String itemId, String version, String group, String branch)
	{
		String prefix = (String) getServletContext(request).getAttribute("com.brimeria.client.servlets.model-prefix");
		StringBuffer url = new StringBuffer((prefix == null) ? "" : prefix);
		String first = (branch != null) ? branch : typeId;
		if (first != null)
		{
			url.append('/').append(first);
			if (itemId != null)
				url.append('/').append(itemId);
		}
		char separator = '?';
		String[][] params = {{"view", view}, {"version", version}, {"group", group}};
		for (int i = 0; i < params.length; i++)
		{
			if (params[i][1] != null)
			{
				url.append(separator).append(params[i][0]).append('=').append(params[i][1]);
				separator = '&';
			}
		}
		return url.toString();
	}
}
