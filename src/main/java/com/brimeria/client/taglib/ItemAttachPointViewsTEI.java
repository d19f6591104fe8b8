/*
 * Declares the two NESTED scripting variables the views tag exposes to its body, viewValue as a
 * String and view as ViewData. At translation time it accepts the body and envelope attributes
 * only when they are absent, given as request-time expressions, or literals equal to "default"
 * ignoring case.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemAttachPointViewsTEI extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo(TagData tagData)
    {
        VariableInfo[] infos= 
        {
        	new VariableInfo("viewValue", "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo("view", "com.brimeria.datatypes.ViewData", true, VariableInfo.NESTED)
        };
        return infos;
    }

    public boolean isValid(TagData tagData)
    {
        Object bodyVal = tagData.getAttribute("body");
        if (bodyVal != null && bodyVal != TagData.REQUEST_TIME_VALUE)
        {
            if (!(bodyVal instanceof String)
                || !"default".equalsIgnoreCase((String) bodyVal))
            {
                return false;
            }
        }
        // The envelope attribute is checked under the same rule as body.
        bodyVal = tagData.getAttribute("envelope");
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
