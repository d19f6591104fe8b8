/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.j2ee.container;

/** Manages a J2EE application; here it only holds its environment. */
public class J2EEApplicationManager {
    private final ApplicationEnvironment applicationEnvironment;

    public J2EEApplicationManager(ApplicationEnvironment applicationEnvironment) {
        this.applicationEnvironment = applicationEnvironment;
    }

    public ApplicationEnvironment getApplicationEnvironment() {
        return applicationEnvironment;
    }
}
