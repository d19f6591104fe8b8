/*
 * Declares the scripting variables a searchFields tag exposes inside its body: formKey as a String
 * always, and, when the tag has an id attribute, a variable of that name typed as an IFieldDef.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class SearchFieldsTEI extends TagExtraInfo {

	private String getIdClassName() { return "com.brimeria.client.IFieldDef"; }
	private int getIdScope() { return VariableInfo.NESTED; } // can only be used inside of the body

	public VariableInfo[] getVariableInfo(TagData td) {

		VariableInfo form_key = new VariableInfo("formKey","java.lang.String",true, VariableInfo.NESTED);

		String varName = td.getId();
		
		// Without an id attribute only formKey is declared.
		if (varName == null)
			return new VariableInfo[] { form_key };
			
		String className = getIdClassName();
		VariableInfo id_var = new VariableInfo(varName,className,true,getIdScope());
		
		return new VariableInfo[] { form_key, id_var };
	}

}
