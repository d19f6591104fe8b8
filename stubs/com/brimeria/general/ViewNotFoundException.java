/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public class ViewNotFoundException extends ResourceException {
    public ViewNotFoundException(String message) {
        super(message);
    }
}
