/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.TransferResource;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import java.util.List;

/** An asset transfer to another server. */
public interface ITransfer {
    String getName() throws AuthorizationException, ResourceException;

    ILock getLock() throws AuthorizationException, ResourceException;

    List getImpactReportDependents(TransferResource resource) throws AuthorizationException, ResourceException;

    /** The resources that the transfer carries. */
    TransferResource[] getResources() throws AuthorizationException, ResourceException;
}
