/*
 * Declares six String scripting variables for the item metadata field tags, all with NESTED scope,
 * so they exist only inside the tag body. Three of them, error, formValue and formKey, match the
 * attributes setValuesOnPageContext puts on the page context.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the nested scripting variables of the item metadata tags.
 * @see javax.servlet.jsp.tagext.TagExtraInfo
 *
 */
public class ItemMetadataTEI extends TagExtraInfo {


	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(javax.servlet.jsp.tagext.TagData)
	 */
	public VariableInfo[] getVariableInfo(TagData td) {
		// Any variable whose attribute is never set on the page context remains unset in the body.
		VariableInfo[] result = new VariableInfo[] {
			new VariableInfo("error", "java.lang.String", true, getIdScope()),
			new VariableInfo("formValue", "java.lang.String", true, getIdScope()),
			new VariableInfo("maxlength", "java.lang.String", true, getIdScope()),
			new VariableInfo("name", "java.lang.String", true, getIdScope()),
			new VariableInfo("formKey", "java.lang.String", true, getIdScope()),
			new VariableInfo("selected", "java.lang.String", true, getIdScope())
		};
		return result;
	}
	
	/**
	 * Subclasses can override this to change the scope of all six variables at once.
	 */
	protected int getIdScope() {
		return VariableInfo.NESTED;
	}


}
