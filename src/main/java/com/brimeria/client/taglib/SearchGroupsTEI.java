/*
 * Declares at translation time one scripting variable of type IGroup, named by the tag's id
 * attribute and visible from the start of the tag.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class SearchGroupsTEI extends TagExtraInfo {
	private static final String FORM_KEY = "formKey";

	  public SearchGroupsTEI() {
	    super();
	  }

	  private String getIdClassName() {
	    return "com.brimeria.client.IGroup";
	  }

	  private int getIdScope() {
	    return VariableInfo.AT_BEGIN;
	  }

	  public VariableInfo[] getVariableInfo(TagData tagData) {
	    
		// Without an id attribute no variable is declared, since there is no name to give it, and
		// an empty array is returned.
		String var_name_id = tagData.getId();
	    if (var_name_id == null) {
	      return new VariableInfo[0];
	    }
	    
	    String className = getIdClassName();

	    VariableInfo id_var = new VariableInfo(var_name_id,
	                                              		className,
	                                              		true,
	                                              		getIdScope());

	    VariableInfo[] result = {id_var};
	    
	    return result;
	  }
}
