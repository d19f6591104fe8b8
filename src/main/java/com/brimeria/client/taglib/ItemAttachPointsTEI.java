/*
 * Declares five NESTED scripting variables for the attach points tag body: Boolean flags for
 * showing hosts and branches, and strings for a help message and the hosts and branches global
 * errors. At translation time it rejects a literal body attribute other than "default" in any
 * case, while absent or request-time values pass.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemAttachPointsTEI extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo(TagData tagData)
    {
        VariableInfo[] infos= 
        {
            new VariableInfo("showHosts", "java.lang.Boolean", true, VariableInfo.NESTED),
            new VariableInfo("showBranches", "java.lang.Boolean", true, VariableInfo.NESTED),
            new VariableInfo("helpMessage",
					"java.lang.String", true, VariableInfo.NESTED),
			new VariableInfo("hostsGlobalError",
					"java.lang.String", true, VariableInfo.NESTED),
			new VariableInfo("branchesGlobalError",
        				"java.lang.String", true, VariableInfo.NESTED)
        };
        return infos;
    }

    public boolean isValid(TagData tagData)
    {
        Object bodyVal = tagData.getAttribute("body");
        // Only body is checked here; this tag has no envelope test.
        if (bodyVal != null && bodyVal != TagData.REQUEST_TIME_VALUE)
        {
            if (!(bodyVal instanceof String)
                || !"default".equalsIgnoreCase((String) bodyVal))
            {
                return false;
            }
        }
        return true;
    }

}
