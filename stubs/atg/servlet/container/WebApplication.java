/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.servlet.container;

import atg.j2ee.container.ApplicationEnvironment;
import atg.j2ee.container.J2EEApplicationManager;
import atg.j2ee.container.WebModuleEnvironment;
import atg.j2ee.descriptors.web.WebAppElem;

/** A web application deployed in a J2EE application. */
public class WebApplication {
    private final String webApplicationName;
    private final J2EEApplicationManager manager;
    private final WebModuleEnvironment moduleEnvironment;

    public WebApplication(String webApplicationName, String j2eeApplicationName, WebAppElem deploymentDescriptor) {
        this.webApplicationName = webApplicationName;
        manager = new J2EEApplicationManager(new ApplicationEnvironment(j2eeApplicationName));
        moduleEnvironment = new WebModuleEnvironment(deploymentDescriptor);
    }

    public String getWebApplicationName() {
        return webApplicationName;
    }

    public J2EEApplicationManager getJ2EEApplicationManager() {
        return manager;
    }

    public WebModuleEnvironment getModuleEnvironment() {
        return moduleEnvironment;
    }
}
