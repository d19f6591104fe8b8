/*
 * Declares two String scripting variables, xpathkey and exprkey, nested in the XPath tag's body.
 * SearchXPathTag.doBody() sets them for each criterion.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * XPath search
 * 
 * 
 */
public class SearchXPathTEI extends TagExtraInfo
{
    private int getIdScope()
    {
        return VariableInfo.NESTED;
    }

    /**
     * td is not consulted, so both variables are declared whatever attributes the tag carries.
     */
    public VariableInfo[] getVariableInfo( TagData td )
    {
        VariableInfo[] result = new VariableInfo[] 
            {
                    new VariableInfo( "xpathkey", "java.lang.String", true, getIdScope() ) 
                    ,new VariableInfo( "exprkey", "java.lang.String", true, getIdScope() ) 
            };
 
        return result;
    }
}
