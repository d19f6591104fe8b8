package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The id scope of the JSP variable defined by the id attribute (itemRelation.id) 
 * is for use within the itemRelationsTag only (NESTED as well) while
 * formKey is available within the scope of this tag only.
 *
 */
public class ItemRelationsTEI extends NestedUseTEI{
    protected String getIdClassName() {
        return "com.brimeria.client.IType";
    }
    
    protected String getFormKeyClassName() {
		return "java.lang.String";
	}
    
	public VariableInfo[] getVariableInfo( TagData tagdata ) {
        // null when no id attribute is given. Then only formKey is declared.
        String idAttributeValue = tagdata.getId();
		VariableInfo formKey = new VariableInfo("formKey", getFormKeyClassName(), true, getIdScope());
        if ( idAttributeValue != null ) {
            // The id variable is typed as IType here, while the entry tag's id is an IItem.
            VariableInfo id = new VariableInfo( idAttributeValue, getIdClassName(), true, getIdScope() );
			VariableInfo[] info = new VariableInfo[] {id, formKey};
            return info;
        }
        else {
			VariableInfo[] info = new VariableInfo[] {formKey};
			return info;
        }
    }
}
