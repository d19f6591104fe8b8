/*
 * Results-per-page search field tag that supplies the tag name searchResultsPerPage and form key
 * resultsperpage to the shared behaviour.
 */
package com.brimeria.client.taglib;

public class SearchResultsPerPageTag extends SearchFormTagColleageSupport {
	private static final String TAG_NAME = "searchResultsPerPage";
	private static final String FORM_KEY = "resultsperpage";
	
	@Override
	String getFormKey() {
		return FORM_KEY;
	}
	
	@Override
	String getTagName() {
		return TAG_NAME;
	}
}
