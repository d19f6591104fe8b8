/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;
import com.brimeria.datatypes.StatusKey;

public interface IStatus {
    String getName();

    StatusKey getKey();
}
