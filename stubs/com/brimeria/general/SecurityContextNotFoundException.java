/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public class SecurityContextNotFoundException extends AuthorizationException {
    public SecurityContextNotFoundException(String message) {
        super(message);
    }
}
