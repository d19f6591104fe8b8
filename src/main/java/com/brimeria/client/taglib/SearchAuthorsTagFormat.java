package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * 	Used in the SearchAuthorsTag markup generating methods
 * 
 * @see com.brimeria.client.taglib.SearchAuthorsTag
 */
public class SearchAuthorsTagFormat extends MsFormat {

	/**
	 * @param thePattern [in] the pattern for this format
	 * @param theTag [in] the tag providing the body markup
	 */
	public SearchAuthorsTagFormat(String thePattern, SearchAuthorsTag theTag) {
		
		super(thePattern);
		// The tag supplies the users for the iteration placeholder.
		m_tag = theTag;
	}

	/**
	 * Defines a single placeholder, iteration. It ignores the object being formatted and expands
	 * to the tag's doDefaultBody, which is every user formatted with the iteration pattern.
	 */
	public IGetObjectProperty[] getPlaceHolderDefinition() {

    	// Get the Body iteration markup for 
		// the authors tag.
		IGetObjectProperty getIteration = new IGetObjectProperty() {
			public String getName() {
				return "iteration";
			}
			/**
			 * 	@return markup representing the tag's iterated body.
			 * 
			 * @throws JspException if any value encountered is invalid
			 */
			public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
				return m_tag.doDefaultBody();
			}
		};

    	return new IGetObjectProperty[] { getIteration };
	}

	private SearchAuthorsTag  m_tag;
}
