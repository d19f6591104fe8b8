/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.naming;

import java.util.Enumeration;

/** A component that holds other named components. */
public interface NameContext {
    Enumeration listElements();
}
