package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the scripting variables a threads tag exposes to its body: a nested Integer named level
 * always, plus a nested IItem named by the id attribute when one is given.
 */
public class ThreadsTEI extends TagExtraInfo
{
  private String getIdClassName()
  {
    return "com.brimeria.client.IItem";
  }
  
  private int getIdScope()
  {
    return VariableInfo.NESTED;
  }
  
  public VariableInfo[] getVariableInfo(TagData td)
  {
    VariableInfo level = new VariableInfo("level", "java.lang.Integer",
        true, VariableInfo.NESTED);
    // Without an id attribute only the level variable is declared.
    String varName = td.getId();
    if (varName == null)
    {
      return new VariableInfo[] { level };
    }
    String className = getIdClassName();
    VariableInfo thread = new VariableInfo(varName, className, true, getIdScope());
    VariableInfo[] rval = new VariableInfo[]
    { level, thread };
    return rval;
  }
}
