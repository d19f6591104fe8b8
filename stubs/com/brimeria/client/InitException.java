/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

public class InitException extends Exception {
    public InitException(String message) {
        super(message);
    }
}
