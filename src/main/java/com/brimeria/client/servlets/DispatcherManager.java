package com.brimeria.client.servlets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;

/**
 * Reads a dispatcher file and instantiates the dispatchers listed in its
 * [dispatcherName] section. Each line in that section has the form
 * "dispatcherClass=urlPattern". Lines starting with '!', '#' or '//' are ignored.
 */
public class DispatcherManager
{
	public final static String TYPEID_PLACEHOLDER = "$typeid";
	/**
	 * Keys are sorted in descending order, so any mapping sorts before each of its prefixes, e.g.
	 * "/a/b" before "/a". getMappedDispatcher returns the first match, which is therefore the
	 * longest matching mapping.
	 */
	private final static Comparator REVERSE_ALPHA = new Comparator()
	{
			public int compare(Object o1, Object o2)
				{
				return ((String) o2).compareTo((String) o1);
			}
	};

	/**
	 * Map of url mapping to dispatcher, in reverse alphabetical order of the mapping
	 */
	private TreeMap m_Dispatchers;

	/**
	 * Constructor for the DispatcherManager object
	 *
	 * @param  dispatcherFile 		Resource path of the dispatcher file
	 * @param  dispatcherName 		Name of the section of the file to read
	 * @param  parent 				The servlet the dispatchers are created for
	 * @param  logging 				Whether to log progress
	 * @exception  ServletException  	If the dispatchers could not be created
	 */
	public DispatcherManager(String dispatcherFile, String dispatcherName, GenericServlet parent, boolean logging)
		throws ServletException
	{

		BufferedReader theReader = null;
		try
		{
			m_Dispatchers = new TreeMap(REVERSE_ALPHA);
			// A missing resource makes the reader construction throw. That exception is caught
			// below and rethrown as a ServletException naming the file.
			theReader = new BufferedReader(new InputStreamReader(parent.getServletContext().getResourceAsStream(dispatcherFile)));
			if (logging)
			{
				parent.log("Opened dispatcher file " + dispatcherFile + " correctly");
			}
			boolean localArea = false;
			String line = theReader.readLine();
			while(line != null) 
			{
				// Comment lines are skipped anywhere, so they neither end the section nor count as
				// entries.
				if (line.startsWith("!") || line.startsWith("#") || line.startsWith("//"))
				{
				}
				else
				{
					if (localArea)
					{
						int equals_index = line.indexOf('=');
						if (equals_index >= 0)
						{
							// The line is split only at the first '=', so the URL pattern may
							// contain '='. Neither side is trimmed. Lines without '=', including
							// blank ones, are ignored.
							String dispatcherClass = line.substring(0, equals_index);
							String dispatcherPath = line.substring(equals_index + 1);
							//If the dispatcher ends with a '/', get rid of it...
							if (dispatcherPath.endsWith("/"))
							{
								// Only one trailing '/' is removed, so "/x//" becomes "/x/".
								dispatcherPath = dispatcherPath.substring(0, dispatcherPath.length() -1);
							}

							if (logging)
							{
								parent.log("Instantiating dispatcher " + dispatcherClass + ", mapped to URL " + dispatcherPath);
							}

							// Each entry creates a new instance, so the class needs a public
							// no-argument constructor and must implement IDispatcher. Any failure
							// here aborts the whole constructor.
							IDispatcher currentDispatcher = (IDispatcher) Class.forName(dispatcherClass).newInstance();
							currentDispatcher.init(parent, dispatcherPath);
							// A later entry with the same path replaces the earlier one.
							m_Dispatchers.put( dispatcherPath, currentDispatcher );
							/*
							 * If the dispatcher path has a $typeid in it, also map
							 * the same dispatcher to the path with $typeid
							 * replaced by "items".
							 */
							int ind = dispatcherPath.indexOf(TYPEID_PLACEHOLDER);
							// Example: "/edit/$typeid/view" is also mapped as "/edit/items/view",
							// and "/edit/$typeid" as "/edit/items". Only the first placeholder is
							// replaced.
							if (ind >= 0)
							{
								String newDispatcherPath = dispatcherPath.substring(0, ind) + "items";
								if (ind + TYPEID_PLACEHOLDER.length() < dispatcherPath.length())
								{
									newDispatcherPath = newDispatcherPath + dispatcherPath.substring(ind + TYPEID_PLACEHOLDER.length());
								}
								m_Dispatchers.put(newDispatcherPath, currentDispatcher);
							}
						}
					}
					// Any line starting with '[' closes the section unless it names this section,
					// so repeating the same header later reopens it.
					if (line.startsWith("["))
					{
						if (line.trim().equals("[" + dispatcherName + "]"))
						{
							if (logging)
							{
								parent.log("Located " + dispatcherName + " area of the file");
							}
							localArea = true;
						}
						else
						{
							if (logging)
							{
								parent.log("Left " + dispatcherName + " area of the file");
							}
							localArea = false;
						}
					}
				}
		        line = theReader.readLine();
			}
			parent.log("File closed - initialisation complete");
		}
		catch (Exception e)
		{
			throw new ServletException("Could not create dispatchers from file " + dispatcherFile + " - " + e);
		}
		finally
		{
			if (theReader != null)
			{
				try
				{
					theReader.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
	}

	/**
	 * Method that returns the dispatcher to use for the provided uri
	 *
	 * @param  urlPath 	The URL (without the base) to use for lookup
	 * @return	The IDispatcher associated with the urlPath, or null if none matches
	 */
	public IDispatcher getMappedDispatcher(String urlPath)
	{
		IDispatcher dispatcher = null;
		//Get rid of any ending '/'
		if (urlPath.endsWith("/"))
		{
			urlPath = urlPath.substring(0, urlPath.length() -1);
		}

		//
		// Find a matching controller
		//
		Iterator it = m_Dispatchers.keySet().iterator();
		// The first match in descending key order wins. See REVERSE_ALPHA.
		while (it.hasNext())
		{
			boolean thisOne = false;
			//For each entry, check the url of the item to see if it contains "$typeid"
			String theMappedUrl = (String) it.next();
			int ind = theMappedUrl.indexOf(TYPEID_PLACEHOLDER);

			if (ind >= 0)
			{
				//The URL must start with initialBit, then a $<typeid>.
				String initialBit = theMappedUrl.substring(0, ind);

				// A placeholder mapping matches only when '$' and at least one digit stand at the
				// placeholder's position. For example, "/edit/$typeid" matches "/edit/$42/x". The
				// "items" alias is matched by the plain prefix branch below.
				if (urlPath.startsWith(initialBit + "$"))
				{
					//We have the start of this string as a match, but now look for
					//the typeid.
					StringBuffer modUrlPath = new StringBuffer(initialBit);


					boolean foundDigit = false;
					boolean exceptionThrown = false;
					//Skip the '$'
					ind++;
					try
					{
						while (true)
						{
							char ch = urlPath.charAt(ind);
							if (Character.isDigit(ch))
							{
								foundDigit = true;
							}
							else
							{
								break;
							}
							ind++;
						}
					}
					catch (IndexOutOfBoundsException ioobex)
					{
						exceptionThrown = true;
					}

					// "/edit/$x" and "/edit/$" have no digit and never match this mapping.
					if (foundDigit)
					{
						//Comparison string is initialBit + "$typeid" + whatever follows the number we found.
						modUrlPath.append(TYPEID_PLACEHOLDER + ((exceptionThrown) ? "" : urlPath.substring(ind)));

						if (modUrlPath.toString().startsWith(theMappedUrl))
						{
							thisOne = true;
						}
					}
				}
			}			
			else if (urlPath.startsWith(theMappedUrl))
			{
				thisOne = true;
			}

			if (thisOne)
			{
				return (IDispatcher) m_Dispatchers.get(theMappedUrl);
			}
		}

		return dispatcher;
	}
}
