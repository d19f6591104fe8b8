/*
 * Declares the page scripting variables that the itemInlineEntry tag makes visible: a String
 * formValue, a Boolean selected flag and, when the tag carries an id attribute, a variable of that
 * name typed as IItem, all in the scope from getIdScope.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The class ItemInlineEntryTEI.
 */
public class ItemInlineEntryTEI extends NestedUseTEI {

    @Override
    protected String getIdClassName() {
        return "com.brimeria.client.IItem";
    }

    protected String getFormValueClassName() {
        return "java.lang.String";
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(javax.servlet.jsp.tagext.TagData)
     */
    @Override
    public VariableInfo[] getVariableInfo(TagData tagdata) {
        String idAttributeValue = tagdata.getId();
        VariableInfo formValue = new VariableInfo("formValue", getFormValueClassName(), true, getIdScope());
        VariableInfo selected = new VariableInfo("selected", "java.lang.Boolean", true, getIdScope());
        // Without an id attribute only formValue and selected are declared. With one, the id
        // variable comes first in the array.
        if (idAttributeValue != null) {
            VariableInfo id = new VariableInfo(idAttributeValue, getIdClassName(), true, getIdScope());
            VariableInfo[] info = {id, formValue, selected};
            return info;
        } else {
            VariableInfo[] info = {formValue, selected};
            return info;
        }
    }
}
