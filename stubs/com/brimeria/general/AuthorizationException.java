/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public class AuthorizationException extends Exception {
    public AuthorizationException(String message) {
        super(message);
    }
}
