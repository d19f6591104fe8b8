package com.brimeria.client.servlets;

import com.brimeria.client.ITransfer;
import com.brimeria.client.IUser;
import com.brimeria.client.Mediasurface;
import com.brimeria.client.cmc.Utils;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.TransferKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.SelfLoggingException;
import com.brimeria.general.TransferConfigException;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Forwards asset transfer requests to JSPs under "transfers". Outside the admin, properties and
 * recreate-link views, it first requires transfer configuration and a resolvable transfer.
 */
public class TransferDispatcher extends Dispatcher {

	private final String m_dispatcherName = "TransferDispatcher";
	private final String m_jspDirectoryName = "transfers";
	private String m_urlMapping = null;

	/**
	 * Returns the name of the dispatcher.
	 * @return The TransferDispatcher name.
	 */
	public String getName() {
		return m_dispatcherName;
	}


	/**
	 * Initialises the TransferDispatcher and all required objects. Nothing special to do for
	 * transfers.
	 * @param baseServlet The originating servlet which is invoking this dispatcher.
	 * @param urlMapping The URL mapping passed to the Dispatcher object from the web.xml.
	 * @throws ServletException Thrown if there is an error initialising servlet member objects.
	 */
	public void init(GenericServlet baseServlet, String urlMapping) throws ServletException {
		this.readApplicationProperties(baseServlet);

		m_urlMapping = urlMapping;
	}


	/** 
	 * Processes the client requests and using information extracted from the URI determines which
	 * JSP to invoke to display the results in a HTML file.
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
			// Runs before validateCMCAccess, so an unconfigured module sends the user to
			// "ms-admin" before access is checked.
			this.validateAssetTransfer(request, response);
			this.validateCMCAccess(request, response);

			// Now the AssetTransfers dispatcher specific stuff...
			nextPage = this.processCMCAction(request, response);
			if (nextPage == null) { // ...otherwise we forward based on the view.
				String view = (String) request.getAttribute("requestView");
				// A null or blank view falls back to "Standard".
				if (null == view || view.trim().equals("")) {
					view = "Standard";
				}
				if (this.m_logging)
					m_baseServlet.log(this.getName() + ": Forwarding to view-defined page - " + view + ".jsp");
				nextPage = view;
			}
			
			// Runs after processCMCAction has chosen a page. If it throws, its page replaces that
			// choice.
			serviceWorker(request, response);
			
		} catch (DispatcherProcessingException ex) {
			if (this.m_logging) {
				this.m_baseServlet.log(this.getName() + ": " + ex.getMessage());
			}
			nextPage = ex.getForwardJsp();
		}

		// Forward the request to the JSP page, unless serviceWorker has forwarded it already.
		if (!response.isCommitted())
			this.forwardRequest(this.getCascadePath(nextPage, m_jspDirectoryName), request, response);
	}


	/**
	 * Check that asset transfer is configured. If it is not and a page other
	 * than the Administration page has been requested, a configuration exception will be
	 * forwarded to the configuration page.
	 * @param request A HttpServletRequest object.
	 * @throws DispatcherProcessingException Thrown to abort processing of the client request and
	 * display a suitable JSP.
	 */
	private void validateAssetTransfer(HttpServletRequest request, HttpServletResponse response) throws DispatcherProcessingException, ServletException {
		//Check that Asset Transfer is configured, but don't do the check if
		//the user is trying to access the Asset Transfer Administration page or the Asset Transfer Properties page.
		String view = (String) request.getAttribute("requestView");
		//view could be null at this point
		if (!"ms-admin".equals(view) && !"ms-properties".equals(view)
				&& !"ms-recreate-link".equals(view)) {
			try {
				HttpSession session = getSession(request);
				SecurityContextHandle ctx = (SecurityContextHandle) session.getAttribute("ctx");

				Mediasurface ms = getMediasurface();
				// The user is fetched before validation so that its name is available for the
				// authorization message.
				IUser user = ms.getUser(ctx);
				try {
					ms.validateTransferProperties(ctx, false, false);
				} catch (ResourceException exception) {
					// A ResourceException with any other cause is dropped, and the request
					// continues.
					Throwable cause = exception.getCause();
					if (cause instanceof TransferConfigException) {
						throw new DispatcherProcessingException(cause.getMessage(), "ms-admin");
					}
				} catch (AuthorizationException exception) {
					String msg = "User " + user.getUserName() + " does not have access to the Asset Transfer module";
					String nextPage = Utils.forwardToStatus(request, "Authorization failed", false, new AuthorizationException(msg));
					throw new DispatcherProcessingException(msg, nextPage);
				}

			} catch (SelfLoggingException e) {
				String nextPage = Utils.forwardToStatus(request, e.getMessage(), false, e);
				throw new DispatcherProcessingException(e.getMessage(), nextPage);
			}
		}
	}


	/**
	 * Get the session from the HttpServletRequest or throw an error.
	 * @param request HttpServletRequest request object.
	 * @return Returns a HttpSession object which must be valid.
	 * @throws DispatcherProcessingException Thrown to abort further processing of the client request
	 * and display a suitable JSP.
	 */
	private HttpSession getSession(HttpServletRequest request) throws DispatcherProcessingException {
		HttpSession session = request.getSession(false);
		if (session == null) // Redirect to login.
			throw new DispatcherProcessingException("Not logged in", null);
		return session;
	}


	/**
	 * Doing some actual services work - ensure request resolves to a transfer at least
	 * @param request as per processRequest
	 * @param response as per processRequest
	 */
	private void serviceWorker(HttpServletRequest request, HttpServletResponse response) throws DispatcherProcessingException, ServletException {

		boolean resolveFailed = false; //assume success
		
		// Any request type ID other than "transfers" counts as a failed lookup.
		if(((String) request.getAttribute("requestTypeID")).equals("transfers")) {

			// With no item ID, nothing is looked up and the request passes.
			if ((String) request.getAttribute("requestItemID") != null) {
	
				//Are we dealing with a request which is trying to get at a specific asset transfer, 
				//resolving to a TransferKey value here serves as the entry point.
				Integer transferId = (Integer) request.getAttribute("requestItemSystemId");
				
				if(null == transferId) {
					resolveFailed = true;
				} else {
					ITransfer transfer = null;
					
					try {
						TransferKey transferKey = new TransferKey(transferId);
						if (this.m_logging)
							m_baseServlet.log("Looking for Transfer with ID: " + transferKey);
						HttpSession session = this.getSession(request);
						SecurityContextHandle ctx = (SecurityContextHandle) session.getAttribute("ctx");

						Mediasurface ms = getMediasurface();
						
						transfer = ms.getTransfer(ctx, transferKey);
						if (this.m_logging)
							m_baseServlet.log("service work got transfer:" + transfer.getName());
						
						if(null == transfer) {
							resolveFailed = true;
						}
						if (this.m_logging)
							m_baseServlet.log("Found Transfer with ID: " + transferKey);
						
					} catch (Exception e) {
						//a ResourceException with a cause sends the user to the transfer administration page
						if(e instanceof ResourceException) {
							// A ResourceException without a cause does not forward, and the
							// lookup is marked as failed.
							if(((ResourceException) e).getCause() != null){
								String nextPage = Utils.makeLinkURL(request, "ms-admin", null, null, null, null, "transfers");
								forwardRequest(nextPage, request, response);
								return;
							}
							resolveFailed = true;
						} else {
							resolveFailed = true;
						}
					}
					
					// Set whenever a system ID was present, holding null if no transfer came back.
					request.setAttribute("com.brimeria.client.servlets.transfer-target", transfer);
				}
			
			}
		} else {
			resolveFailed = true;
		}
		
		// Thrown so that processRequest forwards to the status page instead of the chosen view.
		if(resolveFailed) {
			String msg = "Can't find Transfer at: " + request.getRequestURI();
			String nextPage = null;
			nextPage = Utils.forwardToStatus(request, "Missing transfer?", false,new ResourceException(msg));
			throw new DispatcherProcessingException(msg, nextPage);
		}
		
	}

}
