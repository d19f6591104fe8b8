package com.brimeria.client.servlets;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The LocaleDispatcher class is responsible for interpreting cmc-model
 * locales branch requests.  Once this interpretation has occurred it decided
 * on which JSP is most applicable to handle the page rendering
 */
public class LocaleDispatcher extends Dispatcher {
    
    // To keep track of the name of this dispatcher for debugging
    private String  className = "LocaleDispatcher";
    
    // The jsp directory name prefix that these dispatchers instances are responsible for
    private String  jspDirectoryName = "locales";

    /**
     * Gets the name of this class
     * @return the name of this class
     */
    public String getName() {
        return className;
    }
    
    /**
     * Sets up this object so that it is ready for use
     * 
     * @param baseServlet        The base servlet object being used by our calling user of this object
     * @param forDispatcherName  An identifying string for the dispatcher - allows initialisation
     *                           special to this instance
     */
    public void init ( GenericServlet baseServlet, String forDispatcherName ) 
    throws ServletException 
    {
        // forDispatcherName is ignored. Every instance uses the "locales" directory and the same
        // name.
        readApplicationProperties(baseServlet);       
    }

    /**
     * Processes an HttpServletRequest
     * 
     * @param request    The request to be processed
     * @param response   The response to help with the processing
     */
    public void processRequest ( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException {

        String nextPage = null;

        // Deal with common initialisation
        try {
            // The first DispatcherProcessingException skips the remaining steps and the action,
            // and its forward JSP becomes the page.
            initialiseCMCRequest(request, response);
            verifyCMCSession(request, response);
            validateCMCAccess(request, response);

            nextPage = processCMCAction(request, response);
            
            // No page from the action means the VIEW attribute is used as the page name. That name
            // may itself be null.
            if ( nextPage == null ) {
                String view = (String)request.getAttribute(IAttributeNames.VIEW);
                if (m_logging) {
                    m_baseServlet.log(getName() + ": Forwarding to view-defined page - "+view+".jsp");
                }
                nextPage = view;
            }
        }
        catch ( DispatcherProcessingException ex ) {
            if ( m_logging ) {
                m_baseServlet.log(getName() + ": "+ex.getMessage());
            }
            nextPage = ex.getForwardJsp();
        }
                
        // No type name is passed, so the cascade lookup for locales never selects a type-specific
        // JSP. It works only from view, group, page and the "locales" directory.
        forwardRequest(
            getCascadePath(
                null,
                (String)request.getAttribute (IAttributeNames.VIEW),
                (String)request.getAttribute (IAttributeNames.GROUP),
                nextPage,
                jspDirectoryName
            ),
            request,
            response
        );
    }
}
