package com.brimeria.client.taglib;

import java.net.URL;

/**
 * Immutable holder of the page URLs and page numbers of an item query.
 * 
 */
final class ItemQueryUrlValue implements IItemQueryUrl { 
	private final URL 		m_next;
	private final URL 		m_current;
	private final URL 		m_previous;	
	private final String 	m_strNext;
	private final String 	m_strPrevious;
	private final String 	m_strCurrent;
	private final int 		m_pageNum;
	private final int 		m_numPages;

	/**
	 * The argument order is next, previous, current, and then numPages before pageNum. This
	 * differs from the field and getter order, so callers must follow it.
	 */
	public ItemQueryUrlValue (URL next, URL previous, URL current, 
			String strNext, String strPrevious, String strCurrent, int numPages, int pageNum) {                
		m_next = next;
		m_previous = previous;
		m_current = current;
		m_strNext = strNext;
		m_strPrevious = strPrevious;
		m_strCurrent = strCurrent;
		m_pageNum = pageNum;
		m_numPages = numPages;
	}	

	/**
	 * @return URL of next page.
	 */
	public URL getNextPage () {
		return m_next;
	}
	/**
	 * @return URL of current page
	 */
	public URL getCurrentPage () {
		return m_current;
	}
	/**
	 * @return URL of previous page.
	 */
	public URL getPreviousPage () {
		return m_previous;
	}
	/**
	 * @return String of next page relative URL.
	 */
	public String getRelativeNextPage () {
		return m_strNext;
	}
	/**
	 * @return String of previous page relative URL.
	 */
	public String getRelativePreviousPage () {
		return m_strPrevious;
	}

	/**
	 * @return String of current page relative URL.
	 */
	public String getRelativeCurrentPage () {
		return m_strCurrent;
	}

	/**
	 * @return Current page number.
	 */
	public int getCurrentPageNum () {
		// Not checked against getNumPages. The values are returned exactly as given.
		return m_pageNum;
	}
	
	/**
	 * @return Total number of pages available.
	 */
	public int getNumPages () {
		return m_numPages;
	}
}
