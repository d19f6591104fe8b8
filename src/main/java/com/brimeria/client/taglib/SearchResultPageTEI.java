package com.brimeria.client.taglib;

import com.brimeria.client.SearchResult;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares resultNumber for every searchResultPage, plus a SearchResult variable named by the id
 * attribute when given.
 */
public class SearchResultPageTEI extends NestedUseTEI {

  @Override
  protected String getIdClassName() {
    return SearchResult.class.getName();
  }

  /**
   * Return an array of all of the variable information objects.
   *
   * The VariableInfo class describes the scripting variables that
   * are created by the tag instances at translation-time.
   */
  public VariableInfo[] getVariableInfo(TagData tagdata) {
		
	String idAttributeValue = tagdata.getId();
	      
	// Declared even without an id, although SearchResultPageTag sets resultNumber only when an id
	// is present.
	VariableInfo resultNumber = new VariableInfo("resultNumber", 
			                                    "java.lang.Integer",
			                                    true,
			                                   getIdScope());
	
	if(idAttributeValue != null) {
		VariableInfo id = new VariableInfo(idAttributeValue,
	                                        getIdClassName(),
	                                        true,
	                                        getIdScope());
	     	     
		VariableInfo info[] = { id, resultNumber };
		return info; 
	}
	else {
		VariableInfo info[] = {resultNumber};
		return info;
		}
  }
  
}
