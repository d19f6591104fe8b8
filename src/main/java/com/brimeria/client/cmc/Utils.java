package com.brimeria.client.cmc;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers of the content management console.
 */
public abstract class Utils
{
	private Utils() {}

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
}
