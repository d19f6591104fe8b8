package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The tag extra info for a date part tag. This allows stricter
 * tracking.
 */
public class ItemFieldDatePartTEI extends TagExtraInfo
{
    public ItemFieldDatePartTEI()
    {
        super();
    }
    /**
     * Return information on what the 3 types of variables contained in this 
     * tag will be..
     */
    public VariableInfo [] getVariableInfo(TagData td)
    {
        // Declares three variables newly created by the tag; each takes its scope from getIdScope.
        VariableInfo [] result = 
        {
            new VariableInfo
                    (  "selected"   
                     , "java.lang.Boolean"
                     , true
                     , getIdScope()
                    ),
            new VariableInfo
                    (  "dateName"  
                     , "java.lang.String"
                     , true
                     , getIdScope()
                    ),
            new VariableInfo
                    (  "dateValue"   
                     , "java.lang.String"
                     , true
                     , getIdScope()
                    )                    
        };
        
        return result;
    }    
    
    protected int getIdScope()
    {
        // NESTED makes the variables visible only between the start and end of the tag; a subclass
        // can override this to change all three at once.
        return VariableInfo.NESTED;
    }
}
