/*
 * Item-name search field tag whose only own content is the tag name searchItemName and the form
 * key query.
 */
package com.brimeria.client.taglib;

public class SearchItemNameTag extends SearchFormTagColleageSupport {
	private static final String TAG_NAME = "searchItemName";
	private static final String FORM_KEY = "query";
	
	public SearchItemNameTag() {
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
