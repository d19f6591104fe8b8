/* Stand-in for the content server: an asset transfer record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.TransferKey;
import com.brimeria.datatypes.TransferResource;
import com.brimeria.general.ResourceException;
import java.util.ArrayList;
import java.util.List;

/** A transfer of items to another server: its resources are the items it carries. */
class StoredTransfer implements ITransfer {
    final Content content;
    final TransferKey key;
    final String name;
    /** The server the transfer goes to; null if none is configured. */
    String target;
    /** The ids of the items it carries. */
    final List<Integer> items = new ArrayList<Integer>();
    /** The name of the user who holds its lock; null if it is not locked. */
    String lockedBy;

    StoredTransfer(Content content, int id, String name) {
        this.content = content;
        this.key = new TransferKey(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ILock getLock() throws ResourceException {
        if (lockedBy == null)
            throw new ResourceException("Transfer " + name + " is not locked");
        return new ILock() {
            public void breakLock() throws ResourceException {
                if (lockedBy == null)
                    throw new ResourceException("Transfer " + name + " is not locked");
                lockedBy = null;
            }
        };
    }

    /** The items bound under the resource's item and the items it contains. */
    public List getImpactReportDependents(TransferResource resource) throws ResourceException {
        StoredItem item = content.items.get(Integer.valueOf(resource.getId()));
        if (item == null)
            throw new ResourceException("No item " + resource.getId());
        List<TransferResource> dependents = new ArrayList<TransferResource>();
        for (IItem child : content.boundUnder("item:" + resource.getId()))
            dependents.add(resource((StoredItem) child));
        for (Integer id : item.contained.values()) {
            StoredItem contained = content.items.get(id);
            if (contained != null)
                dependents.add(resource(contained));
        }
        return dependents;
    }

    public TransferResource[] getResources() throws ResourceException {
        TransferResource[] resources = new TransferResource[items.size()];
        for (int i = 0; i < resources.length; i++) {
            StoredItem item = content.items.get(items.get(i));
            if (item == null)
                throw new ResourceException("No item " + items.get(i));
            resources[i] = resource(item);
        }
        return resources;
    }

    private static TransferResource resource(StoredItem item) {
        return new TransferResource(item.key.getIntKey(), item.fullName);
    }
}
