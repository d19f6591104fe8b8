package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The id scope of the JSP variable defined by the id attribute (itemRelationEntry.id) 
 * is for use within the containing itemRelationTag only (NESTED as well) while
 * formValue and selected are available within the scope of this tag only.
 *
 */
public class ItemRelationEntryTEI extends NestedUseTEI{
    protected String getIdClassName() {
        return "com.brimeria.client.IItem";
    }
    
    protected String getFormValueClassName() {
		return "java.lang.String";
	}
    
	public VariableInfo[] getVariableInfo( TagData tagdata ) {
        // null when the tag has no id attribute. Then only formValue and selected are declared.
        String idAttributeValue = tagdata.getId();
		VariableInfo formValue = new VariableInfo("formValue", getFormValueClassName(), true, getIdScope());
		// Declared here as Boolean, unlike the String "selected" in ItemMetadataTEI.
		VariableInfo selected = new VariableInfo("selected", "java.lang.Boolean", true, getIdScope());
        if ( idAttributeValue != null ) {
            // The variable is named by the id attribute's value and typed as IItem.
            VariableInfo id = new VariableInfo( idAttributeValue, getIdClassName(), true, getIdScope() );
			VariableInfo[] info = new VariableInfo[] {id, formValue, selected};
            return info;
        }
        else {
			VariableInfo[] info = new VariableInfo[] {formValue, selected};
			return info;
        }
    }
}
