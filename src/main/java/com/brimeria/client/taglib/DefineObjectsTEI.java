/*
 * Tells the JSP translator about the four scripting variables that DefineObjectsTag makes
 * available, so a page can use ms, ctx, requestItem and requestType as typed Java variables.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * An optional TEI to support DefineObjectsTag
 * 
 * 
 */
public class DefineObjectsTEI extends TagExtraInfo
{
    public DefineObjectsTEI()
    {
    }

    public VariableInfo [] getVariableInfo( TagData td )
    {
        // The TagData argument is ignored, so the same fixed set is returned every time; each
        // variable is newly declared with AT_BEGIN scope, visible from the tag's start onward, and
        // each name must match the page attribute DefineObjectsTag sets, because the variable's
        // value is read from that attribute.
        VariableInfo [] result = { new VariableInfo( "ms", // varName
                                                     "com.brimeria.client.Mediasurface", // className
                                                     true, // declare
                                                     VariableInfo.AT_BEGIN // scope
                    ),
                                   new VariableInfo( "ctx", // varName
                                                     "com.brimeria.datatypes.SecurityContextHandle", // className
                                                     true, // declare
                                                     VariableInfo.AT_BEGIN // scope
                    ),
                                   new VariableInfo( "requestItem", // varName
                                                     "com.brimeria.client.IItem", // className
                                                     true, // declare
                                                     VariableInfo.AT_BEGIN // scope
                    ),
                                   new VariableInfo( "requestType", // varName
                                                     "com.brimeria.client.IType", // className
                                                     true, // declare
                                                     VariableInfo.AT_BEGIN // scope
                    )

        };

        return result;
    }
}
