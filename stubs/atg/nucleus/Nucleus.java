/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.nucleus;

import java.util.Map;

/** The registry of named components. */
public class Nucleus {
    private final Map<String, Object> components;

    public Nucleus(Map<String, Object> components) {
        this.components = components;
    }

    /** The component registered under name, or null; none is created. */
    public Object resolveName(String name, boolean create) {
        return components.get(name);
    }
}
