package com.brimeria.client.servlets;

/**
 *  Signifies a problem during processing that needs to redirect to a jsp.
 */
public class DispatcherProcessingException extends Exception
{
	private String m_jsp = null;

	/**
	 * jsp may be null. The dispatchers pass it on as the next page without checking it.
	 */
	public DispatcherProcessingException(String message, String jsp)
	{
		super(message);
		m_jsp = jsp;
	}

	public String getForwardJsp()
	{
		return m_jsp;
	}
}
