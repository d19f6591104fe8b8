/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

public interface IDataKey {
    int getIntKey();

    String getKey();
}
