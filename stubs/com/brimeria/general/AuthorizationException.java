/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public class AuthorizationException extends SelfLoggingException {
    public AuthorizationException(String message) {
        super(message);
    }
}
