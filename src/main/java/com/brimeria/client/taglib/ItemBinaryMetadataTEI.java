/*
 * Gives IBinaryMetadata as the class of the metadata tag's id variable.
 */
package com.brimeria.client.taglib;

public class ItemBinaryMetadataTEI extends NestedUseTEI{
    protected String getIdClassName() {
        return "com.brimeria.client.taglib.IBinaryMetadata";
    }

}
