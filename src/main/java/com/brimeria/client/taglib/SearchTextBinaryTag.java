package com.brimeria.client.taglib;

/**
 * <P>A specialised Search Form Tag for searching for Text within binary media. 
 * It supplies a text search field on a Search form, submitted under the
 * {@code freebinarytextsearch} key.</P>
 * 
 */
public class SearchTextBinaryTag extends SearchFormTagColleageSupport {

	
	private static final String TAG_NAME = "searchTextBinary";

	/**
	 * This is the request key under which the binary text search field is submitted. Renaming it
	 * changes the parameter the form posts.
	 */
	private static final String FORM_KEY = "freebinarytextsearch";

	/**
	 * @see com.brimeria.client.taglib.SearchFormTagColleageSupport#getTagName()
	 */
	String getTagName() {
		return TAG_NAME;
	}
	/**
	 * @see com.brimeria.client.taglib.SearchFormTagColleageSupport#getFormKey()
	 */
	String getFormKey() {
		return FORM_KEY;
	}
}
