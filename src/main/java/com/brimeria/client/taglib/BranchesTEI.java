package com.brimeria.client.taglib;

/**
 * TagExtraInfo class for {@link BranchesTag}.
 */
public class BranchesTEI extends NestedUseTEI
{
    /**
     * Declares the id variable as an IStructure, the type each branches iteration exposes.
     */
    protected String getIdClassName ()
    {
        return "com.brimeria.client.IStructure";
    }
}
