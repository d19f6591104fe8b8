/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public class LockException extends SelfLoggingException {
    public LockException(String message) {
        super(message);
    }
}
