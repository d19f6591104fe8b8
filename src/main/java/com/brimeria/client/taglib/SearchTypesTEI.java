package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * For each <tt>IType</tt> object on the specified Site, {@code searchTypes} 
 * iterates through its content and evaluates it with a temporary local variable 
 * containing the current <tt>IType</tt>. The content of the tag can access 
 * this locally scoped variable, provided the variable is given an 
 * <tt>id</tt> attribute via the tag:
 * 
 *  <p>{@code
 * <pre>
 * <ms:searchTypes id="type">
 *
 *   Content can use "type"...
 *
 * </ms:searchTypes>
 * </pre>
 * }</p>
 * 
 * @see com.brimeria.client.IType
 * @see javax.servlet.jsp.tagext.VariableInfo
 * 
 */
public class SearchTypesTEI extends TagExtraInfo {
    /**
     * @return the class-type of the <i>id</i> attribute
     */
    private String getIdClassName() {
        return "com.brimeria.client.IType";
    }
    
    /**
     * @return the scope of the <i>id</i> attribute 
     */
    private int getIdScope() {
        return VariableInfo.NESTED;
    }
    
    // --- public methods ----------------------------------------------

    /**
     * Override of {@code getVariableInfo} for meta data for the 
     * associated {@link SearchTypesTag}.
     * 
     * @param td
     * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(TagData)
     */
    public VariableInfo[] getVariableInfo( TagData td )
    {
        // formKey and formValue are always declared, with or without an id attribute, because
        // doStartTag sets them whenever a type is preset.
        VariableInfo form_key =
            new VariableInfo( "formKey", "java.lang.String", true, VariableInfo.NESTED );
        VariableInfo form_value =
            new VariableInfo( "formValue", "java.lang.String", true, VariableInfo.NESTED );
        String varName = td.getId();
        // Without an id attribute only the two form variables exist, and the current type cannot
        // be reached from the body.
        if( varName == null )
            return new VariableInfo[]{form_key,form_value};

        String className = getIdClassName();

        // NESTED keeps the current-type variable inside the tag body, where doBody sets it once
        // per type.
        VariableInfo item_type =
            new VariableInfo( varName, className, true, getIdScope() );

        return new VariableInfo[]{form_key,form_value,item_type};
    }
}
