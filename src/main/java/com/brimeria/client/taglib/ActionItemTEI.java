/*
 * Validates the attribute combinations of the actionItem tag when the page is translated, and
 * declares the scripting variable that the tag can set. isValid accepts only the four action names
 * defined on ActionItemTag and then applies per-action rules to version, auditMessage, id and
 * scope. getVariableInfo declares the id, when given, as an IItem variable.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;

import java.util.ArrayList;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * This class declares the result value of the <code>actionItem</code> tag.
 */
public class ActionItemTEI extends TagExtraInfo
{
    /**
     * Example: action="revert" with a version and an id fails at the id check, because only
     * signOff and reject may name an id.
     */
    public boolean isValid(TagData td)
    {
        // some basic attributes are needed
        String name = td.getAttributeString("action");
        String id = td.getId();
        String tldScope = td.getAttributeString("scope");
        Object version = td.getAttribute("version");

        boolean signOff = ActionItemTag.ACTION_SIGN_OFF.equals(name);
        boolean reject = ActionItemTag.ACTION_REJECT.equals(name);
        boolean revert = ActionItemTag.ACTION_REVERT.equals(name);
        boolean delete = ActionItemTag.ACTION_DELETE.equals(name);

        if (!signOff && !reject && !revert && !delete)
        {
            return false;
        }
        
        // A version is required for revert and forbidden for every other action, since
        // ActionItemTag reads it only when reverting.
        if (revert)
        {
            if (version == null)
            {
                return false;
            }
        }
        else
        {
            if (version != null)
            {
                return false;
            }
        }

        // delete doesn't support an audit message
        if (delete)
        {
            if (td.getAttributeString("auditMessage") != null)
            {
                return false;
            }            
        }

        // id is only allowed for sign off and reject
        if (!signOff && !reject)
        {
            if (id != null)
            {
                return false;
            }
        }        
        
        // A scope needs an id to store under, and an unknown scope name makes sourceToApiScope
        // throw, which rejects the page here instead of at request time.
        if (tldScope != null)
        {
            if (id == null)
            {
                return false;
            }

            try
            {
                MaeUtils.sourceToApiScope(tldScope);
            }
            catch (IllegalArgumentException exc)
            {
                return false;
            }
        }        

        return true;
    }//isValid


    public VariableInfo[] getVariableInfo(TagData td)
    {
        ArrayList variables = new ArrayList(2);

        // process the id (when specified)
        String idName = td.getId();
        // The variable is AT_BEGIN, so it is visible right after the tag. With no id, nothing is
        // declared.
        if (idName != null)
        {
            VariableInfo idInfo = new VariableInfo(
            idName,
            IItem.class.getName(),
            true,
            VariableInfo.AT_BEGIN);

            VariableInfo[] vars = {idInfo};
            return vars;
        }
        return new VariableInfo[0];

    }//getVariableInfo
}//ActionItemTEI
