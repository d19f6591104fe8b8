/*
 * Max-results search field tag that relies on SearchFormTagColleageSupport for everything except
 * its tag name searchMaxResults and form key maxresults.
 */
package com.brimeria.client.taglib;

public class SearchMaxResultsTag extends SearchFormTagColleageSupport {
	
	private static final String TAG_NAME = "searchMaxResults";
	
	private static final String FORM_KEY = "maxresults";
	
	public SearchMaxResultsTag() {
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
