package com.brimeria.client.servlets;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A dispatcher/processing class for user objects.
 */
public class UserDispatcher extends Dispatcher {
	private String className = "UserDispatcher";
	private String jspDirectoryName = "users";

	/**
	 * Returns the name of the dispatcher.
	 * 
	 * @return The UserDispatcher name.
	 */
	public String getName() {
		return className;
	}

	/**
	 * Initialises the UserDispatcher and all required objects. Nothing special to do for users.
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
			// Now the UserDispatcher specific stuff...
			nextPage = this.processCMCAction(request, response);
			// The view name becomes the page when no action chose one. A null or blank view is not
			// replaced here.
			if (nextPage == null) { // ...otherwise we forward based on the view.
				String view = (String) request.getAttribute("requestView");
				if (this.m_logging)
					m_baseServlet.log(this.getName() + ": Forwarding to view-defined page - " + view + ".jsp");
				nextPage = view;
			}
		} catch (DispatcherProcessingException ex) {
			if (this.m_logging)
				this.m_baseServlet.log(this.getName() + ": " + ex.getMessage());
			// A DispatcherProcessingException only redirects to its JSP under "users". Any other
			// exception reaches the servlet container.
			nextPage = ex.getForwardJsp();
		}
		// Forward the request to the JSP page.
		this.forwardRequest(this.getCascadePath(null, (String) request.getAttribute("requestView"), (String) request.getAttribute("requestGroup"), nextPage,
				jspDirectoryName), request, response);
	}
}
