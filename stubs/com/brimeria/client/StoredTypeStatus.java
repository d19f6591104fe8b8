/* Stand-in for the content server: a status in a type's workflow. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.TypeStatusKey;

/** The statuses of a type's workflow are in order: sign-off leads on, rejection leads back. */
class StoredTypeStatus implements ITypeStatus {
    final StoredType type;
    final int index;

    StoredTypeStatus(StoredType type, int index) {
        this.type = type;
        this.index = index;
    }

    /** A status stands once in a workflow, so its key within the type is the status id. */
    public TypeStatusKey getKey() {
        return new TypeStatusKey(type.workflow.get(index).key.key);
    }

    public boolean isSignOffDateRequired() {
        return type.workflow.get(index).signOffDate;
    }

    public IStatus getStatus() {
        return type.workflow.get(index);
    }

    public StoredTypeStatus getNextTypeStatus() {
        return index + 1 < type.workflow.size() ? new StoredTypeStatus(type, index + 1) : null;
    }

    public StoredTypeStatus getRejectTypeStatus() {
        return index > 0 ? new StoredTypeStatus(type, index - 1) : null;
    }
}
