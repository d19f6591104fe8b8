/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

/** Asset transfer is not configured as a transfer needs it. */
public class TransferConfigException extends SelfLoggingException {
    public TransferConfigException(String message) {
        super(message);
    }
}
