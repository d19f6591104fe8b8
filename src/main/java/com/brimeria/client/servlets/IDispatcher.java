package com.brimeria.client.servlets;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Public interface to encapsulate the responsibility for handling specific Model Branch
 * requests
 */
public interface IDispatcher {
	/**
     * Sets up this object so that it is ready for use
     * 
     * @param baseServlet        The base servlet object being used by our calling user of this object
     * @param forDispatcherName  An identifying string for the dispatcher - allows initialisation
     *                           special to this instance
     */
    public void init ( GenericServlet baseServlet, String forDispatcherName )
    throws ServletException;

    /**
     * Processes an HttpServletRequest
     * 
     * @param request    The request to be processed
     * @param response   The response to help with the processing
     */
    public void processRequest ( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException;

    /**
     * Get the Dispatchers name, that is the name used to refer to them
     * in the Dispatcher list to be found in the config file 
     * 
     * @return name of the dispatcher 
     */
    public String getName();
	
}
