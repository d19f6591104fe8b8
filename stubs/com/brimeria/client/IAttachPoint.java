/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ItemKey;

/** An item under which items of a type may be bound. */
public interface IAttachPoint {
    ItemKey getItemKey();
}
