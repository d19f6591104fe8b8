/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

/** A well-addressed message could not be handed on. */
public class MailSendFailedException extends MailException {
    public MailSendFailedException(String message) {
        super(message);
    }
}
