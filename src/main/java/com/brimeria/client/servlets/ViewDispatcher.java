package com.brimeria.client.servlets;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>ViewDispatcher</code> - Dispatches requests to view jsp files
 */
public class ViewDispatcher extends Dispatcher {

   //~ Instance/static variables ..............................................

   /** The class name - used in all logging */
   private String className = "ViewDispatcher";
     
   /** The name of the directory to prepend to all jsps */
   private String jspDirectoryName = "views";
         
   //~ Methods ................................................................
     
   /**
    * Returns the name of the Dispatcher
    */
   public String getName() {
      return className;
   }
   
   /**
    * Initialisation method - reads the application properties
    */
   public void init(GenericServlet baseServlet, String urlMapping) throws ServletException {
      readApplicationProperties(baseServlet);
   }
   
   /**
    * Processes an incoming CommandCenter request based on the view setup, the verb and the mode.
    *
    * @param in_request the HttpServletRequest for the current request.
    * @param in_response the HttpServletResponse for the current request.
    */
   public void processRequest(HttpServletRequest in_request,
                              HttpServletResponse in_response)
   throws ServletException, IOException {
  
      // Start off assuming that we won't find a jsp
      String nextPage = null;
     
      try {
         // Initialise the CMC request
         initialiseCMCRequest(in_request,in_response);
      
         // Verify the session we have been sent
         verifyCMCSession(in_request,in_response);
      
         // Validate our access rights for this URL
         validateCMCAccess(in_request,in_response);
      
         // Process the action for the current state
         nextPage = processCMCAction(in_request,in_response);
      
         // If the action returned a null then we have validly reached 
         // the end of the current request processing - set the previously
         // specified view
         if(nextPage == null) {
            
            // Get the requestView attribute for the request
            String view = (String) in_request.getAttribute("requestView");
            
            if(m_logging) 
               m_baseServlet.log(getName() + ": Forwarding to view-defined page - " 
                  + view + ".jsp");
            
            nextPage = view;
         }
         
      } catch(DispatcherProcessingException ex) {
      
         // There was a problem executing this
         if(m_logging) {
            m_baseServlet.log(getName() + ": "+ex.getMessage());
         }
         
         // Get the forward jsp they told us to just go to
         nextPage = ex.getForwardJsp();
      }
   
      // Obtain a cascading jsp path
      String forwardPage = 
         getCascadePath(null,
                        (String ) in_request.getAttribute("requestView"),
                        (String ) in_request.getAttribute("requestGroup"),
                        nextPage,
                        jspDirectoryName);
      
      // Forward the request
      forwardRequest(forwardPage,in_request,in_response);
   }
}
