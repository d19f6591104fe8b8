/*
 * Declares the scripting variables of the itemInlines tag: a String formKey always, plus a
 * variable named by the id attribute and typed as IType when that attribute is set, both in the
 * scope from getIdScope.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The class ItemInlinesTEI.
 */
public class ItemInlinesTEI extends NestedUseTEI {

	@Override
	protected String getIdClassName() {
		return "com.brimeria.client.IType";
	}

	protected String getFormKeyClassName() {
		return "java.lang.String";
	}

	@Override
	public VariableInfo[] getVariableInfo(TagData tagdata) {
		String idAttributeValue = tagdata.getId();
		VariableInfo formKey = new VariableInfo("formKey", getFormKeyClassName(), true, getIdScope());
		// When present, the id variable comes before formKey.
		if (idAttributeValue != null) {
			VariableInfo id = new VariableInfo(idAttributeValue, getIdClassName(), true, getIdScope());
			VariableInfo[] info = { id, formKey};
			return info;
		}
		else {
			VariableInfo[] info = { formKey};
			return info;
		}
	}
}
