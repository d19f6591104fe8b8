package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

abstract class SimpleUseTEI extends TagExtraInfo {
  
  private static final String LINK_ID = "Link";
  
  protected String getIdLinkClassName() {
    return null;
  }

  protected abstract String getIdClassName();

  protected abstract int getIdScope();

  public VariableInfo[] getVariableInfo(TagData td) {
    String varName = td.getId();
    // Without an id, no scripting variable is declared.
    if (varName == null)
      return new VariableInfo[0];

    String className = getIdClassName();
    VariableInfo info = new VariableInfo(varName, className, true, getIdScope());

    VariableInfo link = null;
    String classLinkName = getIdLinkClassName();
    if (classLinkName == null)
      return new VariableInfo[] {info};

    // A second variable is named after the id, e.g. id "item" gives "itemLink".
    link = new VariableInfo(varName+LINK_ID, classLinkName, true, getIdScope());

    return new VariableInfo[] {info, link};
  }

  /**
   * <code>isValid</code> checks whether the current invocation is valid.
   * This implementation checks that an appropriate scope is specified.
   * 
   * @param td a <code>TagData</code> value for all the attributes of the
   * current invocation.
   * @return true if a tag scope has been suitably specified.
   */
  public boolean isValid ( TagData td )
  {
    try
    {
      // A missing scope is valid. A given scope is valid only if sourceToApiScope does not throw.
      // Its result is discarded.
      final String tldScope = td.getAttributeString( "scope" );

      if ( tldScope != null )
      {
        MaeUtils.sourceToApiScope( tldScope );
      }

      return true;
    }
    catch ( IllegalArgumentException exc )
    {
      return false;
    }
  }
}
