/*
 * Free-text search field tag that inherits all behaviour from SearchFormTagColleageSupport,
 * supplying the tag name searchFreeText and form key freesearch.
 */
package com.brimeria.client.taglib;

public class SearchFreeTextTag extends SearchFormTagColleageSupport {
	
	private static final String TAG_NAME = "searchFreeText";
	
	private static final String FORM_KEY = "freesearch";
	
	public SearchFreeTextTag() {
		super();
	}

	
	@Override
	String getFormKey() {
		return FORM_KEY;
	}
	
	@Override
	String getTagName() {
		return TAG_NAME;
	}
}
