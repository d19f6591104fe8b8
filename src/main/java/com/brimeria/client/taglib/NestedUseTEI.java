package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Base class for all NESTED use tags. Defines the variable that is available in the nested scope of a use tag.
 * 
 */
abstract class NestedUseTEI extends SimpleUseTEI {
  /**
   * Returns the scope for the variable defined by the use tag. For NESTED use tags that is VariableInfo.NESTED
   * 
   * @see com.brimeria.client.taglib.SimpleUseTEI#getIdScope()
   */
  protected int getIdScope() {
    // NESTED makes the variable visible only between the start and end tags, so every subclass
    // inherits a body-only scope.
    return VariableInfo.NESTED;
  }
}
