/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

public interface IStatus {
    String getName();
}
