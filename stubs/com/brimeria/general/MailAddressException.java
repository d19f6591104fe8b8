/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

/** A sender or recipient address is missing or malformed. */
public class MailAddressException extends MailException {
    public MailAddressException(String message) {
        super(message);
    }
}
