/*
 * Logs a security context out when this object is removed from an HTTP session, including when the
 * session ends. On unbinding it finds the Mediasurface stored under the servlet context attribute
 * "ms", asks whether the handle is in offline mode and calls logout only when it is not. Binding
 * does nothing, and the handle given to the constructor is used for both calls.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.Assert;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Utility class that implements the interface required for a Session timeout
 * listener bound to an HttpSession attribute
 */

public class SessionTimeoutHandler
   implements HttpSessionBindingListener, Serializable
{
    SecurityContextHandle m_sch;

    /**
     * Constructor. Sets the value of the SecurityContextHandle
     */

    public SessionTimeoutHandler( SecurityContextHandle sch )
    {
        Assert.argNotNull( sch, "null SecurityContextHandle" );
        m_sch = sch;
    }

    public void valueBound( HttpSessionBindingEvent e ) { /* NOP */ }

    public void valueUnbound( HttpSessionBindingEvent e )
    {
        ServletContext con = e.getSession().getServletContext();
        Mediasurface ms    = (Mediasurface)con.getAttribute( "ms" );

        // With no Mediasurface in the servlet context, unbinding does nothing at all.
        if  ( ms != null )
        {
            // Stays false if the offline check throws, so a failed check still leads to a logout
            // attempt below.
            boolean offline = false;

            try
            {
                offline = ms.inOfflineMode( m_sch );
            }
            catch  ( AuthorizationException ae )
            {
                con.log ( "Unable to determine if Security Context was in Offline Mode: " , ae );
            }
            catch  (  ResourceException re )
            {
                con.log ( "Unable to logout from Mediasurface" , re );
            }
            catch  ( Exception e2 )
            {
                con.log ( "Unable to determine if Security Context was in Offline Mode: " , e2 );
            }

            // Only a ResourceException from logout is caught and logged here.
            try
            {
                if  ( !offline )
                {
                    ms.logout( m_sch );
                }
            }
            catch  (  ResourceException re )
            {
                con.log ( "Unable to logout from Mediasurface" , re );
            }
        }
    }
}
