/*
 * Declares the scripting variables for the itemIndexes tag body. formKey (String) and multiple
 * (Boolean) are always declared. A variable named by the id attribute, typed as IIndex, is added
 * in front when id is given. Every variable is declared new with the scope from getIdScope.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemIndexesTEI extends NestedUseTEI {

    protected String getIdClassName() {
        return("com.brimeria.client.IIndex");
    }

    public VariableInfo[] getVariableInfo(TagData data) {
        String idAttr = data.getId();

        VariableInfo formKey = new VariableInfo("formKey",
                                                  "java.lang.String",
                                                  true,
                                                  getIdScope());
        VariableInfo multiple = new VariableInfo("multiple",
                                                 "java.lang.Boolean",
                                                 true,
                                                getIdScope());

        // Without an id attribute only the two fixed variables exist; with one, the id variable is
        // listed first.
        if (idAttr != null) {
            VariableInfo id = new VariableInfo(idAttr,
                                         getIdClassName(),
                                         true,
                                         getIdScope());

            VariableInfo[] vi = { id, formKey, multiple };

            return vi;
        }

        VariableInfo[] vi = { formKey, multiple };
        return vi;
    }
}
