/*
 * Formats the outer searchGroups pattern for a SearchGroupsTag and exposes a single iteration
 * placeholder.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

public class SearchGroupsTagFormat extends MsFormat {

	  private SearchGroupsTag m_tag;

	  public SearchGroupsTagFormat(String thePattern, SearchGroupsTag theTag) {
	    super(thePattern);
	    m_tag = theTag;
	  }

	  /**
	   * Defines the available place holders.
	   * @return IGetObjectProperty[]
	   */
	  public IGetObjectProperty[] getPlaceHolderDefinition() {
		  // Ignores its target and returns the owning tag's doDefaultBody, so the tag's groups
		  // must already be loaded when format runs.
		  IGetObjectProperty getIteration = new IGetObjectProperty() {
		      @Override
			public String getName() {
		        return "iteration";
		      }

		      @Override
			public Object get(Object theTarget) throws ResourceException,
		          AuthorizationException, JspException {
		    	  return m_tag.doDefaultBody();
		      }
		    };

		    return new IGetObjectProperty[] {getIteration};
	  }
}
