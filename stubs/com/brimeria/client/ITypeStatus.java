/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.TypeStatusKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/** A status in a type's workflow. */
public interface ITypeStatus {
    TypeStatusKey getKey() throws AuthorizationException, ResourceException;

    /** Whether an item at this status takes a sign-off date. */
    boolean isSignOffDateRequired() throws AuthorizationException, ResourceException;

    IStatus getStatus() throws AuthorizationException, ResourceException;

    /** The status sign-off leads to; null at the end of the workflow. */
    ITypeStatus getNextTypeStatus() throws AuthorizationException, ResourceException;

    /** The status rejection leads to; null where there is none. */
    ITypeStatus getRejectTypeStatus() throws AuthorizationException, ResourceException;
}
