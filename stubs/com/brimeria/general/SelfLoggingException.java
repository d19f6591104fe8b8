/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

/** The base of the server's checked exceptions. */
public class SelfLoggingException extends Exception {
    public SelfLoggingException(String message) {
        super(message);
    }
}
