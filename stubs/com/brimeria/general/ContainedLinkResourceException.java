/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public class ContainedLinkResourceException extends ResourceException {
    public ContainedLinkResourceException(String message) {
        super(message);
    }
}
