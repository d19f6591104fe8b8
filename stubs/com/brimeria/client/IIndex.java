/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.IndexKey;
import com.brimeria.datatypes.ValidIndexValue;

/** An index: a named list of values that items may be filed under. */
public interface IIndex {
    IndexKey getKey();

    ValidIndexValue[] getValues();
}
