/*
 * Declares the scripting variables a fields tag exposes to its body: error, formValue and formKey
 * as strings, plus an IFieldDef variable named by the id attribute when one is given.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemFieldsTEI extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo(TagData tagdata)
    {
        String idAttributeValue = tagdata.getId();

        VariableInfo error =
            new VariableInfo("error", "java.lang.String", true, getIdScope());

        VariableInfo formValue =
            new VariableInfo("formValue", "java.lang.String", true, getIdScope());
            
        VariableInfo formKey =
            new VariableInfo("formKey", "java.lang.String", true, getIdScope());

        // Without an id, only the three string variables are declared.
        if (idAttributeValue != null)
        {
            VariableInfo id =
                new VariableInfo(
                    idAttributeValue,
                    "com.brimeria.client.IFieldDef",
                    true,
                    getIdScope());

            VariableInfo[] info = { id, error, formValue, formKey };

            return info;

        }
        else
        {

            VariableInfo[] info = { error, formValue, formKey };

            return info;
        }
    }

    /**
     * NESTED makes the variables visible only between the start and end tags; a subclass can
     * override this to change the scope of all of them at once.
     */
    protected int getIdScope()
    {
        return VariableInfo.NESTED;
    }
}
