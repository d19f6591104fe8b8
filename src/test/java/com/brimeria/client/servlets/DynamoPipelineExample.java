package com.brimeria.client.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import atg.nucleus.ServiceException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.container.WebApplication;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Dynamo's part, played by a servlet (TestSite maps it at /dynamo/*): it creates the pipeline
 * servlet for the J2EE application "example" with the controller prefix "/news/*", starts it with
 * the site's controller as its next servlet, and sends it each request as a request and response
 * of the stand-in's kind.
 */
public class DynamoPipelineExample extends HttpServlet {
    private final DynamoMsPipelineServlet pipeline = new DynamoMsPipelineServlet();

    public void init() throws ServletException {
        ServletContextHandler site = (ServletContextHandler) ContextHandler.getContextHandler(getServletContext());
        pipeline.setNextServlet(site.getServletHandler().getServlet("MediasurfaceControllerServlet").getServlet());
        pipeline.setJ2eeAppName("example");
        pipeline.setControllerServletPathPrefix("/news/*");
        try {
            pipeline.doStartService();
        } catch (ServiceException e) {
            throw new ServletException(e.getMessage());
        }
    }

    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        DynamoHttpServletRequest request = new DynamoHttpServletRequest(req);
        request.setWebApplication(new WebApplication("site", "example", null));
        DynamoHttpServletResponse response = new DynamoHttpServletResponse();
        response.setResponse(res);
        response.setRequest(request);
        pipeline.service(request, response);
    }
}
