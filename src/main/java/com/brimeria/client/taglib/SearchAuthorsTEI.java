package com.brimeria.client.taglib;

import com.brimeria.client.IUser;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Compile time parser for the searchAuthors tag. Adds a variable of IUser named by the id attribute.
 * @see com.brimeria.client.taglib.MaeUseTEI
 */
public class SearchAuthorsTEI extends TagExtraInfo {

  // form key
  private final static String FORM_KEY = "formKey";
  
  // return class of the variable
  private String getIdClassName() {
      return IUser.class.getName();
  }

  // scope of variable
  private int getIdScope() {
      return VariableInfo.NESTED;
  }

  /**
   * With no id attribute no scripting variable is declared. Otherwise one IUser variable named by
   * id is declared, visible only inside the tag body.
   */
  public VariableInfo[] getVariableInfo(TagData td) {
    String varName = td.getId();
    if (varName == null) 
			return new VariableInfo[0];
    String className = getIdClassName();
    VariableInfo info = new VariableInfo(varName, className, true, getIdScope());
    VariableInfo[] result = { info };
    return result;
  }
}
