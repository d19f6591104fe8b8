/*
 * Declares the scripting variables that ItemIndexEntryTag sets on each pass over its body.
 * formValue (String) and selected (Boolean) are always declared. A variable named by the tag's id
 * attribute, typed as ValidIndexValue, is added only when id is given. Every variable is declared
 * new with the scope from getIdScope.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemIndexEntryTEI extends NestedUseTEI {
    protected String getIdClassName() {
        return ("com.brimeria.datatypes.ValidIndexValue");
    }

    public VariableInfo[] getVariableInfo(TagData data) {
        String idAttr = data.getId();

        VariableInfo formValue = new VariableInfo("formValue",
                                                  "java.lang.String",
                                                  true,
                                                  getIdScope());
        VariableInfo selected = new VariableInfo("selected",
                                                 "java.lang.Boolean",
                                                 true,
                                                 getIdScope());
        // When id is present it comes first, followed by the two fixed variables; otherwise only
        // formValue and selected are declared.
        if (idAttr != null) {
            VariableInfo id = new VariableInfo(idAttr,
                                         getIdClassName(),
                                         true,
                                         getIdScope());

            VariableInfo[] vi = { id, formValue, selected};

            return vi;
        }
        VariableInfo[] vi = { formValue, selected};
        return vi;
    }
}
