/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.j2ee.container;

import atg.j2ee.descriptors.web.WebAppElem;

/** The environment of a web module: its deployment descriptor. */
public class WebModuleEnvironment {
    private final WebAppElem deploymentDescriptor;

    public WebModuleEnvironment(WebAppElem deploymentDescriptor) {
        this.deploymentDescriptor = deploymentDescriptor;
    }

    public WebAppElem getDeploymentDescriptor() {
        return deploymentDescriptor;
    }
}
