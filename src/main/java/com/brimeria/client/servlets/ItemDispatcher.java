package com.brimeria.client.servlets;

import com.brimeria.client.IBranchAccessRules;
import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.Mediasurface;
import com.brimeria.client.cmc.Utils;
import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.IDataKey;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.SelfLoggingException;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The ItemDispatcher class is responsible for interpreting cmc-model
 * items branch requests.  Once this interpretation has occurred it decided
 * on which JSP is most applicable to handle the page rendering
 */
public class ItemDispatcher extends Dispatcher {
	
    // To keep track of the name of this dispatcher for debugging
    private String   className                  = "ItemDispatcher";
    
    // The jsp directory path prefix that these dispatchers instances are responsible for
    private String   jspDirectoryName           = "items";
    
    /**
     * Gets the name of this class
     * @return the name of this class
     */
    public String getName() { 
        // The value depends on init. An instance set up under a name containing "host" reports
        // "HostDispatcher" instead of "ItemDispatcher".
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
    throws ServletException {
        // The match is case-sensitive and anywhere in the name, so "localhost" also switches this
        // instance to the hosts JSP directory. This must happen before processRequest, which reads
        // jspDirectoryName. A null name throws NullPointerException.
        if ( forDispatcherName.indexOf("host") >= 0 ) {
            jspDirectoryName = "hosts";
            className = "HostDispatcher";
        }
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
            // Each step can throw DispatcherProcessingException. The first one thrown skips the
            // remaining steps and the action, and its forward JSP becomes the page.
            initialiseCMCRequest(request, response);
            verifyCMCSession(request, response);
            validateCMCAccess(request, response);

            nextPage = processCMCAction(request, response);
            
            // No page from the action means the view name is used as the page. If VIEW is also
            // unset, the page stays null.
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
        
        //
        // Special type name lookup processing
        String typeName = (String)request.getAttribute (IAttributeNames.TYPEID);

        // This lookup runs even after a DispatcherProcessingException, so a ResourceException here
        // can still replace that exception's page.
        if ( typeName != null ) {

            try {
                // TYPE_SYSTEMID must be an Integer. When it is absent, typeName is left exactly as
                // read from TYPEID.
                Integer typeid = (Integer) request.getAttribute ( IAttributeNames.TYPE_SYSTEMID );

                if ( typeid != null ) {
                    // This relies on "ms" in the servlet context and "ctx" in the session.
                    // getSession() creates a new session if none exists.
                    Mediasurface ms = (Mediasurface)m_baseServlet.getServletContext().getAttribute ( "ms" );
                    SecurityContextHandle ctx = (SecurityContextHandle)request.getSession().getAttribute ( "ctx" );
                    
                    typeName = ms.getType(ctx,new TypeKey(typeid.intValue())).getName();
                    
                    if ( m_logging ) {
                        m_baseServlet.log ( getName() + ": Correctly resolved type name to be " + typeName );
                    }
                }
                else { 
                    if ( m_logging ) {
                        m_baseServlet.log ( getName() + ": Type name number format unsuccessful - using null type name" );
                    }
                }                
            } catch (AuthorizationException ex) {
                if ( m_logging ) {
                    m_baseServlet.log ( getName() + ": Type name not available - using null type name" );
                }
            } catch ( ResourceException ex) {
                // A resource failure sends the user to the status page. This overrides whatever
                // page was chosen above.
                String mainMessage = "URL processing failed on item request for type " + typeName;
                nextPage = Utils.forwardToStatus(request,
                                                 mainMessage+"<br><br>Error is '" + ex.getMessage()+"'.",
                                                 false,
                                                 ex); 
                if ( m_logging ) {
                    m_baseServlet.log ( getName() + ": " + mainMessage );
                }
            }
        }
                
        //
        //  Do finishing off
        
        forwardRequest (
            getCascadePath (
                         typeName,
                         (String)request.getAttribute (IAttributeNames.VIEW),
                         (String)request.getAttribute (IAttributeNames.GROUP),
                         nextPage,
                         jspDirectoryName
            ),
            request,
            response );
    }

    /**
     * Checks that the requested view may be used on the requested item, after the
     * common access checks of the base class.  Views listed as controlled by the
     * site's branch access rules are checked against the item.
     * 
     * @param request
     * @param response
     */
    @Override
     protected void validateCMCAccess ( HttpServletRequest request, HttpServletResponse response )
    throws DispatcherProcessingException {        
        
        // The base class checks run first. If they throw, none of the view checks below run.
        super.validateCMCAccess(request, response);
        
        String theView = (String)request.getAttribute(IAttributeNames.VIEW);
        // Without a view, only the base class checks apply.
        if ( theView != null ) {

            Mediasurface ms = (Mediasurface)m_baseServlet.getServletContext().getAttribute ( "ms" );
            SecurityContextHandle ctx = (SecurityContextHandle)request.getSession().getAttribute ( "ctx" );

            String mainMessage = "";
            String nextPage = "";
            Exception storedException = null;
            IItem theItem = null;

            if ( m_logging ) {
                m_baseServlet.log(getName() + ": Check View Access for view '"+theView+"' here...");
            }
            
            try {
                // Check for controlled views
                HttpSession session = request.getSession();
                // The session must hold an ISite under this key. Only AuthorizationException and
                // SelfLoggingException are turned into a status page; anything else propagates.
                ISite theSite = (ISite)session.getAttribute("com.brimeria.cmc.site");
                IBranchAccessRules theRules = theSite.getBranchAccessRules();
                
                // Get list of views where access is controlled
                String[] controlledViews = theRules.getControlledPrivilegeNames();
                
                // See if the one we are looking at is one of them
                boolean isControlled = false;
                // The comparison is exact and case-sensitive. A view not in the list skips every
                // check below.
                for ( int i=0; i<controlledViews.length; i++ ) {
                    if ( controlledViews[i].equals(theView) ) {
                        isControlled = true;
                        break;
                    }
                }
                
                // Administrators bypass the item check only for the "ms-admin" view. Every other
                // controlled view goes through the item rules.
                if ( isControlled ) {
                    // The ms-admin view access will be allowed for Administrators,
                    // regardless of if they are explicitly allowed on the item or not
                    if (theView.equals ( "ms-admin" ) && theRules.checkAdminRights()) {
                        if ( m_logging ) {
                            m_baseServlet.log(getName() + ": Controlled ms-admin view always granted for Admin Users.");
                        }
                        return;
                    }

                    // A controlled view with no item system id passes without an item check.
                    Integer theItemKey = (Integer)request.getAttribute(IAttributeNames.ITEM_SYSTEMID);
                    if ( theItemKey == null ) {
                        return;
                    }
                    
                    theItem = ms.getItem(ctx, new ItemKey(theItemKey.intValue()));
                    // An id that resolves to no item forwards to the status page with the
                    // bb_branchNoId message.
                    if ( theItem == null ) {
                        mainMessage = "" + GetTextMessage("bb_branchNoId");
                        nextPage = Utils.forwardToStatus(request, 
                                                         mainMessage + "<br/><br/>"+GetTextMessage("bb_problemSysAdmin"),
                                                         storedException != null,
                                                         storedException);
                        throw new DispatcherProcessingException(mainMessage, nextPage);
                    }

                    if ( m_logging ) {
                        m_baseServlet.log(getName() + ": Checking rules for Item '"+theItem.getKey()+"' against controlled View '"+theView+"'.");
                    }

                    // This lookup only affects the denial message. Access is already refused at
                    // this point.
                    if ( !theRules.checkAccess(theItem.getKey(), theView) ) {
                        // The check failed so we have to either throw an exception and log a different
                        // message, or we have to find out which ancestor item is providing the rules
                        IDataKey dataKey = theRules.getClosestControlledNode(theItem.getKey(), false);
                        IItem item = null;
                        IHost host = null;
                        String name = "";
                        String key = dataKey.getKey();
                        
                        // An ItemKey gives the item's full name and a HostKey gives the host name.
                        // Any other key type leaves name empty until the fallback below.
                        if ( dataKey instanceof ItemKey ) {
                            item = ms.getItem(ctx, (ItemKey)dataKey);
                            name = item.getFullName();
                        } else if ( dataKey instanceof HostKey ) {
                            host = ms.getHost(ctx, (HostKey)dataKey);
                            name = host.getName();
                        } 
                        
                        // If no ruling item or host was found, the message names the requested
                        // item instead.
                        if ( item == null && host == null ) {
                            if ( m_logging ) {
                                m_baseServlet.log(getName() + ": '"+theView+"' access denied on Item '"+ theItem.getKey() +"',  but no ruler found.");
                            }
                            name = theItem.getFullName();
                        } else if ( m_logging ) {
                            m_baseServlet.log(getName() + ": '"+theView+"' access denied on Item '"+ theItem.getKey() +"' by rules defined on Item '"+key+"'");
                        }
                        
                        // The message pattern takes the view as {0} and the item or host name as
                        // {1}.
                        mainMessage = GetFormatMessage("bb_branchAccessDenied").format(new Object[]{theView,name});
                        nextPage = Utils.forwardToStatus(request,
                                                         mainMessage + "<br/><br/>"+GetTextMessage("accessSysAdmin"),
                                                         storedException != null,
                                                         storedException);
                        throw new DispatcherProcessingException(mainMessage, nextPage);
                    }                    
                }
            }
            catch (AuthorizationException e) {
                // Both read failures build the same status page. processRequest then logs this
                // message after "name: ".
                mainMessage = ": Could not read item ("+e.getMessage()+")";
                nextPage = Utils.forwardToStatus(request, 
                                                 mainMessage + "<br/><br/>"+GetTextMessage("bb_problemSysAdmin"),
                                                 storedException != null,
                                                 storedException);
                throw new DispatcherProcessingException(mainMessage, nextPage);
            }
            catch (SelfLoggingException e) {
                mainMessage = ": Could not read item ("+e.getMessage()+")";
                nextPage = Utils.forwardToStatus(request, 
                                                 mainMessage + "<br/><br/>"+GetTextMessage("bb_problemSysAdmin"),
                                                 storedException != null,
                                                 storedException);
                throw new DispatcherProcessingException(mainMessage, nextPage);
            }
        }      
    }


}
