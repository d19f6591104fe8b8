/*
 * Supplies the tag name searchPreParseBypass and form key preParseBypass to the shared
 * search-field tag behaviour.
 */
package com.brimeria.client.taglib;

public class SearchPreParseBypassTag extends SearchFormTagColleageSupport {
	private static final String TAG_NAME = "searchPreParseBypass";
	private static final String FORM_KEY = "preParseBypass";

	@Override
	String getFormKey() {
		return FORM_KEY;
	}
	
	@Override
	String getTagName() {
		return TAG_NAME;
	}
}
