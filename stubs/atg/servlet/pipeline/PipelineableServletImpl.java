/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.servlet.pipeline;

import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * A servlet of the request pipeline: a named component with properties that is started once, then
 * handles each request and passes it on to the next servlet of the pipeline. Logging goes to the
 * JDK logger named after the class.
 */
public class PipelineableServletImpl {
    private Servlet nextServlet;
    private Nucleus nucleus;
    private final Logger logger = Logger.getLogger(getClass().getName());

    public void setNextServlet(Servlet nextServlet) {
        this.nextServlet = nextServlet;
    }

    public void setNucleus(Nucleus nucleus) {
        this.nucleus = nucleus;
    }

    public Nucleus getNucleus() {
        return nucleus;
    }

    /** Called once when the component starts, after its properties are set. */
    public void doStartService() throws ServiceException {
    }

    public void service(DynamoHttpServletRequest request, DynamoHttpServletResponse response)
            throws IOException, ServletException {
        passRequest(request, response);
    }

    /** Hands the request to the next servlet; at the end of the pipeline nothing more happens. */
    public void passRequest(DynamoHttpServletRequest request, DynamoHttpServletResponse response)
            throws IOException, ServletException {
        if (nextServlet != null)
            nextServlet.service(request, response);
    }

    public boolean isLoggingDebug() {
        return logger.isLoggable(Level.FINE);
    }

    public void logDebug(String message) {
        logger.fine(message);
    }

    public boolean isLoggingInfo() {
        return logger.isLoggable(Level.INFO);
    }

    public void logInfo(String message) {
        logger.info(message);
    }

    public void logInfo(String message, Throwable error) {
        logger.log(Level.INFO, message, error);
    }
}
