package com.brimeria.client.cmc;

import java.io.Serializable;
import java.util.ResourceBundle;

/**
 * The criteria that the console's search form offers, as a bitmap (bit n set: criterion n
 * is offered; -1 offers all), kept in the session with the bundle it was made with.
 */
public class SearchCriteriaBitmap implements Serializable
{
	private final int m_bitmap;
	private transient ResourceBundle m_bundle;

	public SearchCriteriaBitmap(int bitmap, ResourceBundle bundle)
	{
		m_bitmap = bitmap;
		m_bundle = bundle;
	}
}
