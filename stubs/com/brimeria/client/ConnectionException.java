/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
