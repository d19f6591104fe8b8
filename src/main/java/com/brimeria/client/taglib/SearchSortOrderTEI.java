/*
 * Declares two String scripting variables, formKey and sortKey, visible from the start of the tag,
 * whatever attributes the tag carries.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class SearchSortOrderTEI extends TagExtraInfo {

  public VariableInfo[] getVariableInfo(TagData td)  {
      VariableInfo[] result = {
              new VariableInfo("formKey",
                               "java.lang.String",
                               true,
                               getIdScope()),
              new VariableInfo("sortKey",
                               "java.lang.String",
                               true,
                               getIdScope())};
      return result;
  }

  /**
   * Both variables take their scope from here, and a subclass may override it.
   */
  protected int getIdScope() {
      return VariableInfo.AT_BEGIN;
  }
}
