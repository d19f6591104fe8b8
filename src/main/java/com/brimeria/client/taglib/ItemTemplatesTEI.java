/*
 * Declares the scripting variables that the item templates tag exposes to its body. "formKey" is a
 * String and "templates" is a Map. When the tag has an id attribute, a third variable named after
 * the id is declared with type IType. All variables use getIdScope.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemTemplatesTEI extends NestedUseTEI {

    /**
     * Retrieves the Type of the object that this TEI defines
     *
     * @return the String name of the Type
     */
    protected String getIdClassName() {
        return "com.brimeria.client.IType";
    }

    protected String getFormKeyClassName() {
        return "java.lang.String";
    }

    public VariableInfo[] getVariableInfo(TagData tagdata) {
        String idAttributeValue = tagdata.getId();
        // Without an id attribute no id variable is declared, so only the two fixed variables are
        // returned.
        if (idAttributeValue != null) {
            VariableInfo vi[] = {
                    new VariableInfo("formKey", getFormKeyClassName(), true, getIdScope()),
                    new VariableInfo("templates", "java.util.Map", true, getIdScope()),
                    new VariableInfo(idAttributeValue, getIdClassName(), true, getIdScope())
            };
            return vi;
        } else {
            VariableInfo vi[] = {
                    new VariableInfo("formKey", getFormKeyClassName(), true, getIdScope()),
                    new VariableInfo("templates", "java.util.Map", true, getIdScope())
            };
            return vi;
        }
    }
}
