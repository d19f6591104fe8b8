package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
* The TagExtraInfo class for <code>ItemFieldDateValueTag</code>
*/
public class ItemFieldDateTEI extends TagExtraInfo {

    /**
     * Information for the variables that will be set.
     *
     * @param td The TagData.
     * @return array of VariableInfo objects
     */

  public VariableInfo[] getVariableInfo(TagData td) {
      // Declares currentDate as a new java.util.Date variable, matching the attribute
      // ItemFieldDateValueTag sets in doInitBody.
      VariableInfo[] result = {
              new VariableInfo(ItemFieldDateValueTag.SCRIPT_VARIABLE_DATE, "java.util.Date", true, getIdScope())
              };
        return result;
    }

  /**
   * NESTED limits the variable to the tag's body.
   */
  protected int getIdScope() {
      return VariableInfo.NESTED;
  }
}
