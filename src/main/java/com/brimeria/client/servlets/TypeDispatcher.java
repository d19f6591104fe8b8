package com.brimeria.client.servlets;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards type requests to a JSP found by getCascadePath under the "types" directory.
 */
public class TypeDispatcher extends Dispatcher {
	private String className = "TypeDispatcher";
	private String jspDirectoryName = "types";

	/**
	 * Returns the name of the dispatcher.
	 * 
	 * @return The TypeDispatcher name.
	 */
	public String getName() {
		return className;
	}

	/**
	 * Initialises the TypeDispatcher and all required objects. Nothing special to do for types.
	 * 
	 * @param baseServlet The originating servlet which is invoking this dispatcher.
	 * @param urlMapping The URL mapping passed to the Dispatcher object from the web.xml.
	 * @throws ServletException Thrown if there is an error initialising servlet member objects.
	 */
	public void init(GenericServlet baseServlet, String urlMapping) throws ServletException {
		// First kick off the base class
		this.readApplicationProperties(baseServlet);
	}

	/**
	 * Processes the client requests and using information extracted from the URI determines which
	 * JSP to invoke to display the results in a HTML file.
	 * 
	 * @param request A HttpServletRequest object containing the client request.
	 * @param response A HttpServletResponse object that will be used to send a response to the
	 * client.
	 * @throws ServletException Thrown if there is an error initialising servlet member objects.
	 * @throws IOException Thrown if there is a general IO exception.
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// First some standard processing...
		String nextPage = null;
		try {
			this.initialiseCMCRequest(request, response);
			this.verifyCMCSession(request, response);
			this.validateCMCAccess(request, response);
			// Now the TypeDispatcher specific stuff...
			nextPage = this.processCMCAction(request, response);
			// The view name becomes the page, and a null or blank view is passed on unchanged.
			if (nextPage == null) { // ...otherwise we forward based on the view.
				String view = (String) request.getAttribute("requestView");
				if (this.m_logging)
					m_baseServlet.log(this.getName() + ": Forwarding to view-defined page - " + view + ".jsp");
				nextPage = view;
			}
		} catch (DispatcherProcessingException ex) {
			if (this.m_logging)
				this.m_baseServlet.log(this.getName() + ": " + ex.getMessage());
			// A DispatcherProcessingException only redirects to its JSP. Any other exception
			// reaches the servlet container.
			nextPage = ex.getForwardJsp();
		}
		// Forward the request to the JSP page.
		this.forwardRequest(this.getCascadePath(null, (String) request.getAttribute("requestView"), (String) request.getAttribute("requestGroup"), nextPage,
				jspDirectoryName), request, response);
	}
}
