/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public class ResourceException extends SelfLoggingException {
    public ResourceException(String message) {
        super(message);
    }
}
