/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.GroupKey;

public interface IGroup {
    GroupKey getKey();

    String getName();
}
