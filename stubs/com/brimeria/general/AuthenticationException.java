/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
