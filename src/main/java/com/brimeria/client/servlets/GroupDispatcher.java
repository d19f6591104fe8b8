package com.brimeria.client.servlets;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatcher whose pages are resolved under the "groups" directory, which is the last argument to
 * getCascadePath.
 */
public class GroupDispatcher extends Dispatcher
{
	private String className = "GroupDispatcher";
	private String jspDirectoryName = "groups";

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
	}

	/**
	 * Initialises the CMC request, verifies the session and access and then
	 * processes the action. Forwards to the page the action returns, or to the
	 * view-defined page if it returns none. On a processing error, forwards
	 * to the page given by the exception.
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String nextPage = null;
		
		try
		{
			initialiseCMCRequest(request, response);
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
				// The view name itself is the page. The ".jsp" exists only in the log message.
				nextPage = view;
			}
		}
		catch (DispatcherProcessingException ex)
		{
			if (m_logging)
				m_baseServlet.log(getName() + ": " + ex.getMessage());
			// The exception names the page. When it was built with a null jsp, nextPage reaches
			// getCascadePath as null.
			nextPage = ex.getForwardJsp();
		}
		
		// Shared by the normal and error paths, so each request is forwarded once unless some
		// other exception escapes first.
		forwardRequest(
			getCascadePath(
				null,
				(String) request.getAttribute("requestView"),
				(String) request.getAttribute("requestGroup"),
				nextPage,
				jspDirectoryName),
			request,
			response);

	}
}
