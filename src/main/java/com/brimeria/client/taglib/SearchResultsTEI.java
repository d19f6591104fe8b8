package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares totalResults for every instance, plus an IItemQueryUrl variable named by the id
 * attribute when given.
 */
public class SearchResultsTEI extends NestedUseTEI {

  /**
   * Return an array of all of the variable information objects.
   *
   * The VariableInfo class describes the scripting variables that
   * are created by the tag instances at translation-time.
   */
  public VariableInfo[] getVariableInfo(TagData td) {
    String var_name_id = td.getId();

    VariableInfo totalResults = new VariableInfo("totalResults",
				                                 "java.lang.Integer",
				                                 true,
				                                 getIdScope());
    // Without an id only totalResults is declared.
    if (var_name_id == null) {
	  return new VariableInfo[] {totalResults};
	}

    String className = getIdClassName();

    VariableInfo query_url = new VariableInfo(var_name_id,
                                              className,
                                              true,
                                              getIdScope());

    // The id variable precedes totalResults.
    VariableInfo[] result = {query_url, totalResults};
    return result;
  }
  
  @Override
  protected String getIdClassName() {
    return IItemQueryUrl.class.getName();
  }
}
