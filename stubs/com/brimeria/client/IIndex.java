/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.IndexKey;
import com.brimeria.datatypes.ValidIndexValue;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** An index: a named list of values that items may be filed under. */
public interface IIndex {
    IndexKey getKey();

    String getName() throws AuthorizationException, ResourceException;

    /** The values the index allows, in stored order. */
    ValidIndexValue[] getValues() throws AuthorizationException, ResourceException;

    /** Whether an item may carry more than one value of the index. */
    boolean allowsMultiSelect() throws AuthorizationException, ResourceException;
}
