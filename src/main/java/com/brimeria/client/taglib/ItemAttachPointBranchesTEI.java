/*
 * Tells the JSP container which scripting variables the tag exposes, and checks its body and
 * envelope attributes at translation time. getVariableInfo declares seven variables, six String
 * and one Boolean, all NESTED so that they exist only inside the tag body. When an id attribute is
 * given, it adds a variable of that name typed IPossibleAttachPoint. isValid accepts body and
 * envelope only when they are absent, set by a request-time expression, or equal to "default"
 * ignoring case.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemAttachPointBranchesTEI extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo( TagData data )
    {
        String idAttributeValue = data.getId();

        // The true argument asks the container to declare each variable in the generated page
        // code, rather than assume it already exists.
        VariableInfo selectKey = 
            new VariableInfo(   
                "selectKey",
                "java.lang.String",
                true,
                VariableInfo.NESTED );

        VariableInfo selectValue =
            new VariableInfo(   
                "selectValue",
                "java.lang.String",
                true,
                VariableInfo.NESTED );

        VariableInfo primaryKey = 
            new VariableInfo(   
                "primaryKey",
                "java.lang.String",
                true,
                VariableInfo.NESTED );

        VariableInfo primaryValue =
            new VariableInfo(   
                "primaryValue",
                "java.lang.String",
                true,
                VariableInfo.NESTED );

        VariableInfo viewKey =
            new VariableInfo(   
                "viewKey",
                "java.lang.String",
                true,
                VariableInfo.NESTED );

        VariableInfo hasErrors =
            new VariableInfo(   
                "hasErrors",
                "java.lang.Boolean",
                true,
                VariableInfo.NESTED );
                
        VariableInfo errorMessage =
            new VariableInfo( 
                "errorMessage", 
                "java.lang.String", 
                true, 
                VariableInfo.NESTED );
        
        // With an id, the item variable comes first and takes the id value as its name; without
        // one, the array omits it.
        if(null != idAttributeValue) {
            VariableInfo id =
                new VariableInfo(
                    data.getId(),
                    "com.brimeria.client.taglib.IPossibleAttachPoint",
                    true,
                    VariableInfo.NESTED );
            
            VariableInfo[] info = {id, selectKey, selectValue, primaryKey, primaryValue, viewKey, hasErrors, errorMessage};
            return info;
            
        } else {
            VariableInfo[] info = {selectKey, selectValue, primaryKey, primaryValue, viewKey, hasErrors, errorMessage};
            return info;
        }
    }


    // verify the body and envelope attributes
    public boolean isValid( TagData data )
    {
        // check for null first

        Object bodyVal = data.getAttribute( "body" );
        // A request-time expression can't be checked here, so it passes; a literal such as
        // "Default" passes, while any other literal, for example "custom", makes the tag invalid.
        if ( ( bodyVal != null ) &&
             ( bodyVal != TagData.REQUEST_TIME_VALUE ) &&
             ( !(bodyVal instanceof String ) ||
             !"default".equalsIgnoreCase( (String)bodyVal )) )
        {
            return false;
        }

        // Envelope follows exactly the same rule as body.
        Object envelopeVal = data.getAttribute( "envelope" );
        if ( ( envelopeVal != null ) &&
             ( envelopeVal != TagData.REQUEST_TIME_VALUE ) &&
             ( !(envelopeVal instanceof String ) ||
             !"default".equalsIgnoreCase( (String)envelopeVal )) )
        {
            return false;
        }

        return true;
    }

}
