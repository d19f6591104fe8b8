/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

/** A search that cannot be run. */
public class SearchException extends ResourceException {
    public SearchException(String message) {
        super(message);
    }
}
