/*
 * Checks that the advancedSearchForm tag has a search context, and declares the two String
 * scripting variables, postMarker and target, that the tag sets in doStartTag.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Implements an MAE taglib tag.
 */
public class AdvancedSearchFormTEI extends TagExtraInfo
{
    /**
     * NESTED means both variables exist only inside the tag body.
     */
    public VariableInfo[] getVariableInfo(TagData td)
    {
        VariableInfo[] infos = {
            new VariableInfo(AdvancedSearchFormTag.SCRIPT_VARIABLE_POST_MARKER,
                             "java.lang.String", 
                             true, 
                             VariableInfo.NESTED),
            new VariableInfo(AdvancedSearchFormTag.SCRIPT_VARIABLE_TARGET,
                             "java.lang.String", 
                             true, 
                             VariableInfo.NESTED)
        }; 
        return infos;
    }//getVariableInfo


    /**
     * At least one of name or site is needed, because init takes its search context from the item,
     * or else from the site.
     */
    public boolean isValid(TagData td)
    {
        // Validate that either a name or a site is specified.
        if (td.getAttribute("name") != null
            || td.getAttribute("site") != null)
        {
            return true;
        }
        else
        {
            return false;
        }

    }//isValid
}//AdvancedSearchFormTEI
