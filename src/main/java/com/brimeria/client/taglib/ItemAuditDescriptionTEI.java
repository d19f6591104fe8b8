/*
 * Declares three NESTED String scripting variables, formKey, formValue and error, for the audit
 * description tag's body. All three take their scope from getIdScope, so changing that method
 * moves them together. getVariableInfo does not read its td argument, so the same list is returned
 * for every use of the tag.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemAuditDescriptionTEI extends SimpleUseTEI
{    
    protected String getIdClassName()
    {
        return "java.lang.String";
    }
    
    public VariableInfo[] getVariableInfo(TagData td)
    {
        VariableInfo inputName = new VariableInfo("formKey", 
                               "java.lang.String",
                               true,
                               getIdScope());
        VariableInfo inputValue = new VariableInfo("formValue",
                                      "java.lang.String",
                                      true,
                                      getIdScope());
        VariableInfo inputError = new VariableInfo("error",
                                       "java.lang.String",
                                       true,
                                       getIdScope());
        
        VariableInfo[] result = {inputName, inputValue, inputError};
        return result;
    }

    protected int getIdScope()
    {
        // NESTED makes the variables visible only between the tag's start and end.
        return VariableInfo.NESTED;
    }
        
}
