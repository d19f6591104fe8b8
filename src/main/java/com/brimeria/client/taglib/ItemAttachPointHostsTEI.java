/*
 * Tells the JSP translator which scripting variables the hosts tag exposes to its body, and
 * rejects uses whose body or envelope attribute is a literal other than "default". getVariableInfo
 * builds eight NESTED String or Boolean variables. When the tag has an id, it puts one more
 * variable in front, typed as IHostAttachPoint and named by that id. isValid applies the same
 * check to both attributes and lets request-time expressions through, because their value is known
 * only when the page runs.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemAttachPointHostsTEI extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo(TagData tagData)
    {
        // The id is null when the tag is written without an id attribute, and that decides which
        // of the two arrays is returned.
        String idAttributeValue = tagData.getId();
        VariableInfo selectKey =
            new VariableInfo("selectKey", "java.lang.String", true, VariableInfo.NESTED);
        VariableInfo selectValue =
            new VariableInfo("selectValue", "java.lang.String", true, VariableInfo.NESTED);
        VariableInfo rootKey = new VariableInfo("rootKey",
            "java.lang.String", true, VariableInfo.NESTED);
        VariableInfo rootValue =
            new VariableInfo("rootValue", "java.lang.String", true, VariableInfo.NESTED);
        VariableInfo isRootKey = new VariableInfo(
            "isRootKey", "java.lang.String", true, VariableInfo.NESTED);
        VariableInfo isRootValue = new VariableInfo(
            "isRootValue", "java.lang.Boolean", true, VariableInfo.NESTED);
        VariableInfo hasErrors =
            new VariableInfo("hasErrors", "java.lang.Boolean", true, VariableInfo.NESTED);
        VariableInfo errorMessage =
            new VariableInfo("errorMessage", "java.lang.String", true, VariableInfo.NESTED);
        
        
        // With an id, the current attach point is also exposed under the id's name, so the array
        // has nine entries instead of eight; being NESTED, it is visible only inside the tag body.
        if (idAttributeValue != null)
        {
            VariableInfo id =
                new VariableInfo(tagData.getId(), "com.brimeria.client.taglib.IHostAttachPoint", true,
                    VariableInfo.NESTED);
            VariableInfo[] info =
                {id, selectKey, selectValue, rootKey, rootValue, isRootKey, isRootValue, hasErrors,errorMessage};
            return info;
        }
        else
        {
            VariableInfo[] info =
                {selectKey, selectValue, rootKey, rootValue, isRootKey, isRootValue, hasErrors,errorMessage};
            return info;
        }

    }

    public boolean isValid(TagData tagData)
    {
        Object bodyVal = tagData.getAttribute("body");
        // REQUEST_TIME_VALUE marks an attribute given as a runtime expression, which cannot be
        // checked at translation time, so only literal values are tested; an absent attribute also
        // passes.
        if (bodyVal != null && bodyVal != TagData.REQUEST_TIME_VALUE)
        {
            // A literal passes only if it equals "default" ignoring case: "DEFAULT" passes, while
            // "custom" makes the page fail translation.
            if (!(bodyVal instanceof String)
                || !"default".equalsIgnoreCase((String) bodyVal))
            {
                return false;
            }
        }
        // The same variable is reused to check the envelope attribute under the identical rule.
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
