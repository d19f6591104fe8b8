package com.brimeria.client.taglib;

/**
 * Only the class of the id variable is defined here, as ITheme.
 */
public class ItemThemesTEI extends NestedUseTEI {

    /**
     * Retrieves the classname of the object that this TEI defines
     *
     * @return the String classname
     */
    protected String getIdClassName() {
        return "com.brimeria.client.ITheme";
    }
}
