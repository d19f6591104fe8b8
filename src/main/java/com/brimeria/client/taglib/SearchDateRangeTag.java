/*
 * Renders a date-range search control by looking up the default body pattern stored under
 * "searchDateRange.body" and formatting it with SearchFormDateFormat, passing the form key as the
 * object to format.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.JspException;

public class SearchDateRangeTag extends SearchFormTagColleageSupport {

	private static final String TAG_NAME = "searchDateRange";
	private static final String FORM_KEY = "";

	//---------------------------------------
	// Instance Methods

	String getTagName() {
		return TAG_NAME;
	}

	String getFormKey() {
		return FORM_KEY;
	}

	public String buildMarkup() throws JspException {
        String pattern = getDefaultBody(getTagName() + ".body");
        SearchFormDateFormat default_format = new SearchFormDateFormat(pattern);
        StringBuffer buf = new StringBuffer();
        default_format.format(getFormKey(), buf);
		return buf.toString();
	}

}
