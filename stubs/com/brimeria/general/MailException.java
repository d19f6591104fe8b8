/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

/** A message could not be sent; the subclasses say why. */
public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }
}
