package com.brimeria.client.servlets;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultDispatcher extends Dispatcher
{
	private String className = "DefaultDispatcher";

	/**
	 * Returns the name of this instance
	 */
	public String getName()
	{
		return className;
	}

	public void init(GenericServlet baseServlet, String urlMapping) throws ServletException
	{
		readApplicationProperties(baseServlet);
		// Publishes this dispatcher's URL mapping as a servlet context attribute.
		// DispatcherManager strips one trailing '/' before calling init, so a mapping of "/cmc/"
		// arrives here as "/cmc".
		m_baseServlet.getServletContext().setAttribute("com.brimeria.client.servlets.model-prefix", urlMapping);
	}

	/**
	 * Initialises the CMC request. If no action, jsp or view is requested,
	 * forwards to the login page. Otherwise verifies the session and access,
	 * processes the action and forwards to the page the action returns, or to
	 * the view-defined page if it returns none. On a processing error, forwards
	 * to the page given by the exception.
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		initialiseCMCRequest(request, response);

		String cmcaction = (String) request.getAttribute("cmcaction");
		String jsp = (String) request.getAttribute("jsp");
		String nextPage = null;

		/*
		 * There is no action, jsp or view requested, so forward onto the login page.
		 */
		if (jsp == null && cmcaction == null && request.getAttribute("requestView") == null)
		{
			nextPage = "login";
		}
		else
		{
			try
			{
				verifyCMCSession(request, response);
				validateCMCAccess(request, response);

				/*
				 * Check to see if the action wants to forward to a page
				 */
				nextPage = processCMCAction(request, response);
				if (nextPage == null)
				{
					String view = (String) request.getAttribute("requestView");
					if (m_logging)
						m_baseServlet.log(getName() + ": Forwarding to view-defined page - " + view + ".jsp");
					nextPage = view;
				}

			}
			catch (DispatcherProcessingException ex)
			{
				if (m_logging)
					m_baseServlet.log(
						getName()
							+ ": "
							+ ex.getMessage()
							+ " - forwarding to page "
							+ ex.getForwardJsp());
				nextPage = ex.getForwardJsp();
			}
		}

		// Unlike the other dispatchers, the last argument is the request's requestTypeID attribute
		// rather than a fixed directory name, so it is null when that attribute is unset.
		forwardRequest(
			getCascadePath(
				null,
				(String) request.getAttribute("requestView"),
				(String) request.getAttribute("requestGroup"),
				nextPage,
				(String) request.getAttribute("requestTypeID")),
			request,
			response);
	}
}
