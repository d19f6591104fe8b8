/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.j2ee.container;

/** The environment of a J2EE application: its name. */
public class ApplicationEnvironment {
    private final String applicationName;

    public ApplicationEnvironment(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
