/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.io.Serializable;

/** Which child items a listing returns; a new filter lets every item through. */
public class ItemFilter implements Serializable {
    public ItemFilter() {
    }
}
