package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * This is a sub-class of the TagExtraInfo to define the use of the variable
 * within the JSP page.
 */

public class SignOffDateTEI
  extends
  NestedUseTEI
{

  protected String getIdClassName()
  {
    return "java.util.Date";
  }

  /**
   * Ignores the tag id and always declares "currentDate" as a Date, visible only inside the tag
   * body.
   */
  public VariableInfo[] getVariableInfo( TagData td )
  {
    final VariableInfo[] result = { new VariableInfo( "currentDate", getIdClassName(), true, getIdScope() ) };
    return result;
  }
  
  protected int getIdScope()
  {
    return VariableInfo.NESTED;
  }
}
