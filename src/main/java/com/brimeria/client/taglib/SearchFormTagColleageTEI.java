/*
 * Declares a String scripting variable named formKey, available from the tag's start; this is the
 * name under which SearchFormTagColleageSupport stores the form key as a page attribute.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class SearchFormTagColleageTEI extends TagExtraInfo {
	private static final String FORM_KEY = "formKey";
	
  public SearchFormTagColleageTEI() {
    super();
  }
  
  public VariableInfo[] getVariableInfo(TagData tagdata) {
	  VariableInfo formKey =
	  new VariableInfo(FORM_KEY,
			           "java.lang.String",
	                   true,
	                   VariableInfo.AT_BEGIN);
	   	   
	    VariableInfo[] result = {formKey};
	    return result;	  

  }
}
