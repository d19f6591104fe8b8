package com.brimeria.client.taglib;

import com.brimeria.client.IStructure;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Compile time parser for the searchBranches tag. Adds an variable of IStructure
 */
public class SearchBranchesTEI extends TagExtraInfo {
    /**
     * Declares level, leveltab, selected and formValue as String variables in every case. These
     * names must match the page attributes SearchBranchesTag sets for each branch.
     */
    public VariableInfo[] getVariableInfo(TagData tagdata) {

        String idAttributeValue = tagdata.getId();

        // Variable: "level" (String)
        VariableInfo level = new VariableInfo("level", // varName
            String.class.getName(), // varClass
            true, // declare?
            VariableInfo.NESTED);

        // Variable: "leveltab" (String)
        VariableInfo leveltab = new VariableInfo("leveltab", // varName
            String.class.getName(), // varClass
            true, // declare?
            VariableInfo.NESTED);

        // Variable: "selected" (String)
        VariableInfo selected = new VariableInfo("selected", // varName
            String.class.getName(), // varClass
            true, // declare?
            VariableInfo.NESTED);

        // Variable: "formValue" (String)
        VariableInfo formValue = new VariableInfo("formValue", // varName
            String.class.getName(), // varClass
            true, // declare?
            VariableInfo.NESTED);

        //
        // Variable "id" (IStructure)
        //
        VariableInfo id;
        VariableInfo[] info;

        // An IStructure variable named by the id attribute is declared, and listed first, only
        // when id is given. All variables are NESTED, so they are visible only inside the body.
        if (idAttributeValue != null) {
            // "id" is a scripting variable.
            id = new VariableInfo(idAttributeValue, // varName
                IStructure.class.getName(), // varClass
                true, // declare?
                VariableInfo.NESTED);

            info = new VariableInfo[] { id, level, leveltab, selected, formValue };
        }
        else {
            // no explicit scripting variable.
            //
            info = new VariableInfo[] { level, leveltab, selected, formValue };
        }
        return info;
    }
}
