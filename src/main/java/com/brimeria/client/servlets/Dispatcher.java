package com.brimeria.client.servlets;

import com.brimeria.client.IAttachPoint;
import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ILock;
import com.brimeria.client.ISite;
import com.brimeria.client.IStoredSearch;
import com.brimeria.client.ITransfer;
import com.brimeria.client.IType;
import com.brimeria.client.ITypeStatus;
import com.brimeria.client.IUser;
import com.brimeria.client.ItemSearch;
import com.brimeria.client.Mediasurface;
import com.brimeria.client.cmc.CmcSessionListener;
import com.brimeria.client.cmc.ColumnBitSet;
import com.brimeria.client.cmc.ImpactReport;
import com.brimeria.client.cmc.NodeItem;
import com.brimeria.client.cmc.SearchCriteriaBitmap;
import com.brimeria.client.cmc.SiteTree;
import com.brimeria.client.cmc.Utils;
import com.brimeria.datatypes.GroupKey;
import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.SearchKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.StatusKey;
import com.brimeria.datatypes.TransferKey;
import com.brimeria.datatypes.TransferResource;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.datatypes.UserKey;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.SelfLoggingException;
import com.brimeria.general.StringUtils;

import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

/**
 * The Dispatcher class is the base class that allows the handling of CMC events.  It can be
 * extended to create specific handling logic for specific CMC events.
 */
public abstract class Dispatcher implements IDispatcher
{
	private static final int AN_HOUR = 3600000;
	/** The logins kept for the remember option, by the random token that the login cookie holds */
	private static final Map REMEMBERED_LOGINS = Collections.synchronizedMap(new HashMap());
	private static final SecureRandom RANDOM = new SecureRandom();

	public static final String DEFAULT_VIEW = "Standard";

	/** The subdirectory where the cmc views are located */
	protected static final String CMC_DIRECTORY = "cmc";

	/** The subdirectory where the default model group views are located */
	protected static final String TEMPLATE_DEFAULT_DIRECTORY = "default";

	protected static final String MS_VIEW_PREFIX = "ms-";

	/** Views which are global to all content items */
	protected static final String[] GLOBAL_VIEWS = new String[] {
		MS_VIEW_PREFIX + "add",
		MS_VIEW_PREFIX + "browse",
		MS_VIEW_PREFIX + "cmc",
		MS_VIEW_PREFIX + "search",
		MS_VIEW_PREFIX + "todo",
		MS_VIEW_PREFIX + "view",
		MS_VIEW_PREFIX + "workflow"
	};

	/** The jsp name for the login page */
	protected static final String loginPath = "login";

	/** The jsp name for the logout page */
	protected static final String logoutPath = "logout";

	/** The name used to hold CMC configuration data in the properties store */
	protected static final String appCategory = "cmc-properties";

	/** The name used to hold type icon data in the properties store */
	protected static final String iconCategory = "cmc-typeicons";

	/** Holds the reference to the base servlet */
	protected GenericServlet m_baseServlet;

	/** Holds the reference to the logging boolean */
	protected boolean m_logging;

	/** Stores the size of the output buffer */
	private static final int RESPONSE_VARIABLE_SIZE = 50 * 1024;
	
	/** bundle identifier */
	public static final String bundleName = "CMCMessages";

	/** Holds the application wide default bundle */
	private static ResourceBundle applicationBundle;

	/**
	 * Convenience function to retrieve the Mediasurface object.  This handles the 
	 * extraction of the Mediasurface object from the servlet context.
	 * @return  the Media-surface object
	 * @throws javax.servlet.ServletException if the Media-surface object is not loaded in the servlet context
	 */
	protected final Mediasurface getMediasurface() throws ServletException
	{
		Mediasurface ms = (Mediasurface) m_baseServlet.getServletContext().getAttribute("ms");
		if (ms == null)
		{
			throw new ServletException(new ResourceException(GetTextMessage("msNotFound")));
		}
		return ms;
	}

	/**
	 * Save off the passed in servlet in a member variable, and store some of the
	 * application.properties entries in member variables
	 */
	protected void readApplicationProperties
	(
		GenericServlet baseServlet
	)
	throws ServletException
	{
		//Store the base servlet
		m_baseServlet = baseServlet;

		//Get the flag indicating whether or not to perform logging
		m_logging = ((Boolean) m_baseServlet.getServletContext().getAttribute("com.brimeria.client.servlets.logging")).booleanValue();
		if (m_logging)
		{
			m_baseServlet.log(getName() + ": Reading application properties - logging is on");
		}

		//Store off a reference to the currently lock items in the application map
		if(m_baseServlet.getServletContext().getAttribute("com.brimeria.cmc.lockeditems") == null)
		{
			// create an empty map for the locked items
			m_baseServlet.getServletContext().setAttribute("com.brimeria.cmc.lockeditems", new HashMap());

			//If we are using the 2.2 servlet API, then we need to use the session binding listener,
			// so make sure it gets called for this app
			if ((m_baseServlet.getServletContext().getMajorVersion() == 2) && (m_baseServlet.getServletContext().getMinorVersion() == 2))
			{
				CmcSessionListener.SetServletContext(m_baseServlet.getServletContext());
				Utils.SetServletContext(m_baseServlet.getServletContext());
			}
		}

		//Load the text message bundle
		if (applicationBundle == null)
		{
			if (m_logging)
			{
				m_baseServlet.log(getName() + ": Reading Text resource bundle");
			}
			applicationBundle = ResourceBundle.getBundle(getClass().getPackage().getName() + "." + bundleName);
			LocalizationContext localCtx = new LocalizationContext(applicationBundle);
			m_baseServlet.getServletContext().setAttribute(bundleName, localCtx);
		}		
	}

	/**
	 * Returns the path to the cascaded page for the given view and Item type/model group 
	 * combination.  This method is best used when you just have the view and want
	 * to use the most generic view available.
	 * If the view gets cascaded down to the default model-group screen level (ie all model groups
	 * have been checked for availability and the view is still not available), then the 
	 * page returned is the view menu page.  This means that the user will be able to see the
	 * page that they originally requested, or if not available, will see a list of available
	 * pages which they can use instead.
	 * @param view  the view that is wanted
	 * @param modelGroup  the model group that best refines the selection of item types.  If
	 * <code>null</code> is passed for this parameter, the code assumes that the base
	 * was not an item level.
	 * @return  the path that can be used to access the item details using the given view
	 * @throws MalformedURLException if the link does not connect.
	 */
	protected String getCascadePath
	(
		String view,
		String modelGroup
	)
	throws MalformedURLException
	{
		return getCascadePath(null, view, null, null, modelGroup);
	}

	/**
	 * Returns the path to the cascaded page for the given Item type/model group name
	 * and view name.
	 * @param typeName  the type of item that is wanted - if <code>null</code> is
	 * passed in, then the model group is used instead.
	 * @param view  the view that is wanted
	 * @param group  the group that best refines the selection of view
	 * @param jsp  the name of the template file that the menu item references, if
	 * it is different from the view
	 * @param modelGroup  the name of the group that contains this type of item
	 * @return  the path that can be used to access the item details using the given view
	 * @throws MalformedURLException if the link does not connect.
	 */
	protected String getCascadePath
	(
		String typeName,
		String view,
		String group,
		String jsp,
		String modelGroup
	)
	throws MalformedURLException
	{
		String templatePath = (String)m_baseServlet.getServletContext().getAttribute("com.brimeria.client.servlets.template-base");
		String templateSeparator = (String)m_baseServlet.getServletContext().getAttribute("com.brimeria.client.servlets.template-separator");

		// If no JSP specified, use the view name
		if (jsp == null)
		{
			jsp = view;
		}

		//If no model group specified the use type name
		if (modelGroup == null)
		{
			modelGroup = typeName;
		}

		//Create the main JSP name (the last term in the menu item path)
		String mainJSPName = NameEncoder.encode(jsp) + (String)m_baseServlet.getServletContext().getAttribute("com.brimeria.client.servlets.template-extension");

		//For item types, try the type-specific templates - first with the group, then without
		if ((typeName != null) && (modelGroup != null) && (modelGroup.equalsIgnoreCase("items")))
		{
			typeName = NameEncoder.encode(typeName);
			if (group != null)
			{
				//Compute required path
				String testPath = templatePath
					+ typeName 
					+ templateSeparator
					+ NameEncoder.encode(group) 
					+ (String)m_baseServlet.getServletContext().getAttribute("com.brimeria.client.servlets.template-group-separator")
					+ mainJSPName;

				if (isFileAvailable(testPath))
				{
					return testPath;
				}
			}

			//Compute required path
			String testPath = templatePath
				+ typeName 
				+ templateSeparator
				+ mainJSPName;

			if (isFileAvailable(testPath))
			{
				return testPath;
			}
		}

		//Compute request path using model group (or type name, if no model group was given)
		//and view in the default directory.
		//These catch any cases where a new type has been created within a model group, but there is
		//no meaningful overloaded menu entry available

		//Compute request path using model group and view
		if (modelGroup != null)
		{
			String testPath = templatePath
				+ TEMPLATE_DEFAULT_DIRECTORY
				+ templateSeparator
				+ modelGroup
				+ templateSeparator
				+ mainJSPName;
	
			if (isFileAvailable(testPath))
			{
				return testPath;
			}
		}
		
		//Compute request path using the view only
		String testPath = templatePath
			+ TEMPLATE_DEFAULT_DIRECTORY
			+ templateSeparator
			+ mainJSPName;

		if (isFileAvailable(testPath))
		{
			return testPath;
		}
		
		if (m_logging)
		{
			m_baseServlet.log(getName() + ": No altered templates found - finding default (for model group " + modelGroup);
		}

		//Fall back to the CMC templates - in the model group directory first, then the view only

		if (modelGroup != null)
		{
			testPath = templatePath
				+ CMC_DIRECTORY
				+ templateSeparator
				+ modelGroup
				+ templateSeparator
				+ mainJSPName;
	
			if (isFileAvailable(testPath))
			{
				return testPath;
			}
		}
	
		return templatePath
			+ CMC_DIRECTORY
			+ templateSeparator
			+ mainJSPName;
	}

	/**
	 * Checks whether a file with the given short path is actually available as
	 * an application resource using the servlet API
	 * @param testPath  the file path with application path root replaced by '/'
	 * @return <code>true</code> if the file is available
	 * @throws MalformedURLException if the URL for the application is not valid
	 */
	private boolean isFileAvailable
	(
		String	testPath
	)
	throws MalformedURLException
	{
		//Get access to a file path relative to the servlet
		if (m_baseServlet.getServletContext().getResource(testPath) != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets in the session an instance of a class to represent the access
	 * rules applied to the given site.  This class is then used to quickly
	 * check whether a user is able to access views on the site's types
	 */
	private void setAccessMap
	(
		HttpSession	session,
		ISite		site
	)
	throws AuthorizationException, ResourceException
	{
		//Get the total number type entries to detemine the size of the map
		IType[] allTypes = site.getTypes();
		HashMap accessMap = new HashMap(allTypes.length, 1);

		//Store the map in the session
		session.setAttribute("com.brimeria.cmc.accessmap", accessMap);
	}

	/**
	 * Initialise a request before handling it
	 */
	protected void initialiseCMCRequest
	(
		HttpServletRequest	request, 
		HttpServletResponse	response
	)
	throws ServletException
	{
		String cmcaction = request.getParameter("cmcaction");
		String jsp = request.getParameter("jsp");

		//Set max size of output buffer
		response.setBufferSize(RESPONSE_VARIABLE_SIZE);

		//make sure responses aren't cached
		response.setDateHeader("Expires", 0);

		//Configure the CMC application attributes
		if (m_baseServlet.getServletContext().getAttribute("com.brimeria.cmc.adminproperties") == null)
		{
			try
			{
				Mediasurface ms = (Mediasurface) m_baseServlet.getServletContext().getAttribute("ms");
				if (ms != null)
				{
					//Get the cmc properties
					Properties adminProperties = ms.getProperties(null, appCategory);
					m_baseServlet.getServletContext().setAttribute("com.brimeria.cmc.adminproperties", adminProperties);

					//Configure the Search Definition settings
					int critBit = Integer.parseInt(adminProperties.getProperty("searchcriteria", "-1"));
					m_baseServlet.getServletContext().setAttribute("com.brimeria.cmc.searchcriteria", new SearchCriteriaBitmap(critBit, applicationBundle));

					//Get the icon names
					Properties typeProperties = ms.getProperties(null, iconCategory);
					m_baseServlet.getServletContext().setAttribute("com.brimeria.cmc.typeicons", typeProperties);
				}
			}

			//Convert any exception to a servlet exception
			catch (SelfLoggingException e)
			{
				throw new ServletException(GetFormatMessage("propsNotFound").format(new Object[]{getName()}));
			}
		}

		//If logging is turned on, output all the request parameters
		if (m_logging)
		{
			m_baseServlet.log(getName() + ".initialiseCMCRequest: URL received is " + request.getRequestURL());
			Enumeration enumer = request.getParameterNames();
			while (enumer.hasMoreElements())
			{
				String paramName = (String) enumer.nextElement();
				String[] paramValues = request.getParameterValues(paramName);
				for (int i=0;  i<paramValues.length; i++)
				{
					//Put the value into a variable that can be altered before logging
					boolean longString = false;
					if (paramValues[i].length() > 20)
					{
						longString = true;
					}
					String paramValue = paramValues[i].substring(0, longString ? 20 : paramValues[i].length()) + (longString ? "..." : "");

					//Never write passwords to the log
					if (paramName.equalsIgnoreCase("password"))
					{
						paramValue = "********";
					}

					m_baseServlet.log(getName() + ".initialiseCMCRequest: Parameter " + paramName + " = " + paramValue);
				}
			}
		}

		//If there was a cmc action specified, store it as a request attribute
		if ((cmcaction != null) && (!cmcaction.trim().equals("")))
		{
			request.setAttribute("cmcaction", cmcaction);
			if (m_logging)
			{
				m_baseServlet.log(getName() + ": setting " + "cmcaction" + " to " + cmcaction);
			}
		}

		//If there was a jsp specified, store it as a request attribute
		if ((jsp != null) && (!jsp.trim().equals("")))
		{
			request.setAttribute("jsp", jsp);
			if (m_logging)
			{
				m_baseServlet.log(getName() + ": setting " + "jsp" + " to " + jsp);
			}
		}
	}


	/**
	 * Verify that a valid CMC session exists before continuing
	 */
	protected void verifyCMCSession
	(
		HttpServletRequest	request, 
		HttpServletResponse	response
	)
	throws DispatcherProcessingException
	{
		try
		{
			//Check for the CMC action
			String cmcaction = (String)request.getAttribute("cmcaction");

			//Get session and the entity objects required for CMC processing
			HttpSession session = request.getSession();
			Mediasurface ms = (Mediasurface)m_baseServlet.getServletContext().getAttribute("ms");
			SecurityContextHandle ctx = (SecurityContextHandle)session.getAttribute("ctx");
			Cookie loginCookie = null;
			boolean doLogin = true;

			//Check if the application or jsp are requesting login or logout
			if ((cmcaction == null) || !cmcaction.equals("verifylogin"))
			{
				if (m_logging)
				{
					m_baseServlet.log(getName() + ": Checking security context ...");
				}
				IUser usr = null;
				try
				{
					usr = ms.getUser(ctx);
				}
				catch (Exception e)
				{
					if (m_logging)
					{
						m_baseServlet.log(getName() + ": Failed to get user : " + e.getMessage());
					}
				}

				//See if all security objects are present and correct
				if ((ctx == null)
					|| (usr == null)
					|| (session.getAttribute("com.brimeria.cmc.login") == null))
				{
					//Check for login cookie if allowed
					if (Utils.getBooleanSetting(request, "cookieLoginAllowed", true))
					{
						Cookie[] Cookies = request.getCookies();
						if (Cookies != null)
						{
							for (int i = 0; i < Cookies.length; i++)
							{
								if (Cookies[i].getName().equalsIgnoreCase("CMCLoginCookie") && REMEMBERED_LOGINS.containsKey(Cookies[i].getValue()))
								{
									loginCookie = Cookies[i];
									doLogin = true;
									break;
								}
							}
						}
					}

					//Same or both security objects missing
					//If there is no user login cookie then display the login page

					if (loginCookie == null)
					{
						//No security objects present and no login cookie

						if (m_logging)
						{
							m_baseServlet.log(getName() + ": Failed security check or user has not logged into the CMC");
						}
						if ((cmcaction != null) && cmcaction.equals("logout"))
						{
							throw new DispatcherProcessingException("Session invalid but logout selected - forwarding directly to login page", loginPath);
						}
						throw new DispatcherProcessingException("Session invalid - forwarding to logout page", logoutPath);
					}
				}
				else
				{
					doLogin = false;
					if (m_logging)
					{
						m_baseServlet.log(getName() + ": Passed security check");
					}
				}
			}

			if (doLogin)
			{
				// check to see if we should be setting the timezone
				// if we get to this point, they have to be logging in
				String offsetParam = request.getParameter("tzoffset");
				if (offsetParam != null)
				{
					int tzOffSet = Integer.parseInt(offsetParam);

					// find out if Daylight Savings is in effect (is added to the actual offset later if so)
					String useDSTParam = request.getParameter("usedst");

					TimeZone usersTimezone = TimeZone.getTimeZone( (useDSTParam.equals("1") ? "WET" : "GMT") );
					if (usersTimezone.inDaylightTime(new Date()))
					{
						tzOffSet += AN_HOUR;
					}
					usersTimezone.setRawOffset(tzOffSet *= -1);
					request.getSession().setAttribute("cmcusertimezone", usersTimezone);
				}

				//Login data is available (from cookie or form) so perform login
				if (m_logging)
				{
					m_baseServlet.log(getName() + ": Processing login data from " + ((loginCookie == null) ? "form" : "cookie"));
				}

				//First check that there is a valid licence key installed to allow the CMC to run
				if (!ms.hasModuleAccess(14))
				{
					String statusMessage = GetTextMessage("invalidLicense");

					//Output the status form
					request.setAttribute("status", statusMessage);

					throw new DispatcherProcessingException(statusMessage, loginPath);
				}
				if (m_logging)
				{
					m_baseServlet.log(getName() + ":...licence key OK");
				}

				//Extract the user name and password from the parameters (or cookie)
				String userName;
				String password;
				if (loginCookie == null)
				{
					userName = request.getParameter("username");
					password = request.getParameter("password");
				}
				else
				{
					String cookieValue = (String)REMEMBERED_LOGINS.get(loginCookie.getValue());
					int colonIndex = cookieValue.indexOf(":");
					if (colonIndex < 0)
					{
						colonIndex = cookieValue.indexOf("%3A");
						userName = cookieValue.substring(0, colonIndex);
						password = cookieValue.substring(colonIndex + 3);
					}
					else
					{
						userName = cookieValue.substring(0, colonIndex);
						password = cookieValue.substring(colonIndex + 1);
					}
				}

				//Verify that the username and password have been entered
				if ((userName.trim().length() == 0) || (password.trim().length() == 0))
				{
					String statusMessage = GetTextMessage("enterUserAndPass");

					//Output the status form
					request.setAttribute("status", statusMessage);

					throw new DispatcherProcessingException(statusMessage, loginPath);
				}

				//Try to login with the details given
				ctx = Utils.login(m_baseServlet.getServletContext(), ms, userName, password);

				//If login unsuccessful, display the status form
				if (ctx == null)
				{
					String statusMessage = GetTextMessage("invalidUserPass");

					//Output the status form
					request.setAttribute("status", statusMessage);

					throw new DispatcherProcessingException(statusMessage, loginPath);
				}

				//If we have reached here, the login was successful, so configure up the session
				setupNewSession(request, ctx, ms);

				//If we can get the original request, make it the view to use
				if ((loginCookie == null) || (request.getAttribute("requestTypeID") == null))
				{
					if (request.getParameter("remember") != null)
					{
						if (m_logging)
						{
							m_baseServlet.log(getName() + ": Saving login cookie");
						}

						//Remember ticked - save a random token in a cookie for a day, to save logging in the next time;
						//the username and password that it stands for stay on the server
						String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
						REMEMBERED_LOGINS.put(token, userName + ":" + password);
						Cookie newloginCookie = new Cookie("CMCLoginCookie", token);
						newloginCookie.setMaxAge(AN_HOUR / 1000 * 24);
						response.addCookie(newloginCookie);
					}
					Utils.setContextItem(request, "items", null);
					request.setAttribute("requestView", Utils.getSetting(request, "entrypage", "ms-browse"));
				}

				//If the user was transparently logged out, display the "Session invalid" message
				if ((loginCookie != null)
					&& ((request.getAttribute("jsp") != null)
					|| ((request.getAttribute("cmcaction") != null) && !((String)request.getAttribute("cmcaction")).equals("logout"))))
				{
					request.setAttribute("jsp", "innerloginfail");
					request.removeAttribute("cmcaction");
				}
			}
		}
		catch(SelfLoggingException e)
		{
			String mainMessage = "CMC processing failed while verifying CMC session";
			String nextPage = Utils.forwardToStatus(request, mainMessage, false, e);
			throw new DispatcherProcessingException(getName() + " failed: " + mainMessage, nextPage);
		}
	}

	/**
	 * Verify that the user has access to the requested view
	 */
	protected void validateCMCAccess
	(
		HttpServletRequest	request, 
		HttpServletResponse	response
	)
	throws DispatcherProcessingException
	{
		if (m_logging)
		{
			m_baseServlet.log(getName() + ": Check View Access Here...");
		}
		Integer typeid = (Integer)request.getAttribute("requestTypeSystemId");
		String view = (String)request.getAttribute("requestView");

		//If the user does not have access to the type/view combination in the site, print the
		//"access denied" message
		if ((typeid != null) && (view != null) && (Arrays.binarySearch(GLOBAL_VIEWS, view) < 0)
			&& !Utils.checkViewAccess(request, typeid, view))
		{
			//If we get here, then the user does not have access to the type/view in the current site
			//Produce a user-level description of the type name for the message
			Exception storedException = null;
			String typeName;
			try
			{
				Mediasurface ms = (Mediasurface)m_baseServlet.getServletContext().getAttribute("ms");
				typeName = ms.getType(
					(SecurityContextHandle)request.getSession().getAttribute("ctx"),
					new TypeKey(typeid.intValue())).getName(); 
			}
			catch (Exception e)
			{
				storedException = e;
				typeName = typeid.toString();
			}

			// Access by the user is denied
			// This could be because the user lacks access rights for the specified view, but it 
			// could also be because the specified view is not present in the access field on the 
			// specified item type
			String mainMessage = GetFormatMessage("accessDenied").format(
				new Object[]{
					typeName,
					view
				});
			String nextPage = Utils.forwardToStatus(
				request,
				mainMessage + "<br/><br/>" + GetTextMessage("accessSysAdmin"), 
				(storedException != null), storedException);
			throw new DispatcherProcessingException(mainMessage, nextPage);
		}
	}

	/**
	 * Process CMC action
	 */
	protected String processCMCAction
	(
		HttpServletRequest	request, 
		HttpServletResponse	response
	)
	throws DispatcherProcessingException
	{
		//Set up the default destination, in case nothing else sets it
		String nextPage = null;

		//If the action succeeds or fails, the nextPage variable will be set to the
		//page to be viewed when the function ends.  Depending on the page, the function
		//may give that page a status message to display.
		try
		{
			//Get the CMC objects required for the processing
			HttpSession session = request.getSession();
			Mediasurface ms = (Mediasurface)m_baseServlet.getServletContext().getAttribute("ms");
			SecurityContextHandle ctx = (SecurityContextHandle)session.getAttribute("ctx");
			ColumnBitSet cbs = ((ColumnBitSet)session.getAttribute("com.brimeria.cmc.columns"));			

			//Check for the required CMC actions
			String cmcaction = (String)request.getAttribute("cmcaction");
			String jsp = (String)request.getAttribute("jsp");
			String view = (String)request.getAttribute("requestView");
			Integer itemSystemID = (Integer)request.getAttribute("requestItemSystemId");
			Integer typeSystemID = (Integer)request.getAttribute("requestTypeSystemId");

			// handle "sort by"
			String sortby;
			if ((sortby = request.getParameter("sortby")) != null)
			{
				int sortColumn = Integer.parseInt(sortby);
				if (sortColumn == cbs.getSortColumnID()) 
				{
					if (m_logging)
					{
						m_baseServlet.log(getName() + ": Altering sort direction to " + !cbs.sortDescending());
					}
					cbs.setSortDescending(!cbs.sortDescending());
				}
				else 
				{
					if (m_logging)
					{
						m_baseServlet.log(getName() + ": Setting 'sort by' parameter to " + cbs.getColumnName(sortColumn) + " - index " + sortColumn);
					}
					cbs.setSortColumn(sortColumn);
				}
			}
			if (cmcaction != null)
			{
				//Handle the logout cmc action
				if (cmcaction.equals("logout"))
				{
					session.invalidate();
					nextPage = loginPath;
				}

				//Handle the columns cmc action
				else if (cmcaction.equals("columns"))
				{
					String param;
					if (m_logging)
					{
						m_baseServlet.log(getName() + ": Changing column configuration ");
					}
					for (int i = 0; i < ColumnBitSet.COLUMNS; i++)
					{
						param = request.getParameter("column" + i);
						if (param == null)
						{
							cbs.hideColumn(i);
						}
						else
						{
							cbs.showColumn(i);
						}
					}
					nextPage = request.getParameter("frompage");
				}

				//Handle the togglecolumn cmc action
				else if (cmcaction.equals("togglecolumn"))
				{
					String param = request.getParameter("colnumber");
					int colNum = Integer.parseInt(param);
					if (m_logging)
					{
						m_baseServlet.log(getName() +	": Toggling column visibility : " + cbs.getColumnName(colNum));
					}
					cbs.toggleColumn(colNum);
					nextPage = request.getParameter("frompage");
				}

				//Handle the refine search action
				else if (cmcaction.equals("refinesearch"))
				{
					nextPage = request.getParameter("searchpage");
					if (nextPage == null)
					{
						nextPage = "searchform";
					}

					String param = request.getParameter("searchselector");
					if (param != null)
					{
						try
						{
							//Get the current site
							ISite theSite = (ISite)session.getAttribute("com.brimeria.cmc.site");

							//Refetch the item search
							IStoredSearch theStoredSearch = ms.getItemSearch(ctx, new SearchKey(Integer.parseInt(param)), theSite.getKey());

							//If successful, set the session attribute
							session.setAttribute("com.brimeria.cmc.storedsearch", theStoredSearch);
							session.setAttribute("com.brimeria.cmc.searchobject", theStoredSearch.getItemSearch());
						}
						catch(SelfLoggingException e)
						{
							nextPage = Utils.forwardToStatus(
								request,
								GetFormatMessage("searchFail").format(new Object[]{param}), 
								false, e);
						}
					}
				}

				//Handle the redosearch cmc action
				else if (cmcaction.equals("redosearch"))
				{
					ItemSearch searchObject;
					if (request.getParameter("editoption") != null)
					{
						searchObject = (ItemSearch)session.getAttribute("com.brimeria.cmc.popup_");
					}
					else
					{
						searchObject = (ItemSearch)session.getAttribute("com.brimeria.cmc.searchobject");
					}
					String param;
					if ((param = request.getParameter("sortColumn")) != null)
					{
						// reuse array for single sortorder
						ItemSearch.SortOrder sortArray[] = new ItemSearch.SortOrder[1];
						// check if we need to reverse the sort order
						boolean descending = request.getParameter("descending") != null;
						int colNum = Integer.parseInt(param);

						if (colNum >= 0)
						{
							// sort by the specific column
							if (m_logging)
								m_baseServlet.log(getName() + ": Now sorting on column : " + cbs.getColumnName(colNum));
							if(descending)
								sortArray[0] = ColumnBitSet.colSearchSortDescendingFields[colNum];
							else
								sortArray[0] = ColumnBitSet.colSearchSortAscendingFields[colNum];
							searchObject.setSortOrder(sortArray);
						}
						else
						{
							// sort by score
							if (m_logging)
								m_baseServlet.log(getName() + ": Now sorting on column : Score");
							if(descending)
								sortArray[0] = ItemSearch.SortOrder.s_SCORE_DESCENDING;
							else
								sortArray[0] = ItemSearch.SortOrder.s_SCORE;
							searchObject.setSortOrder(sortArray);
						}
					}
					else if ((param = request.getParameter("filteraltered")) != null)
					{
						int theKey = Integer.parseInt(request.getParameter("filter_" + param));
						if (param.equals("author"))
						{
							if (theKey == 0)
								searchObject.setAuthors (null);
							else
							{
								UserKey uk[] = new UserKey[1];
								uk[0] = new UserKey(theKey);
								searchObject.setAuthors (uk);
							}
						}
						else if (param.equals("type"))
						{
							if (theKey == 0)
								searchObject.setItemType (null);
							else
							{
								TypeKey tk[] = new TypeKey[1];
								tk[0] = new TypeKey(theKey);
								searchObject.setItemType (tk);
							}
						}
						else if (param.equals("status"))
						{
							if (theKey == 0)
								searchObject.setStatuses (null);
							else
							{
								StatusKey sk[] = new StatusKey[1];
								sk[0] = new StatusKey(theKey);
								searchObject.setStatuses (sk);
							}
						}
					}

					// get the next page to display
					nextPage = request.getParameter("frompage");
					if (nextPage == null)
					{
						nextPage = "searchresults";
					}
				}

				//Handle the itemfilter cmc action
				else if (cmcaction.equals("itemfilter"))
				{
					// get the filter name from the input
					String filtername = request.getParameter("filtername");
					if (filtername == null)
						filtername = "com.brimeria.cmc.itemfilter";

					// retrieve the current filter from the session
					ItemFilter filter =  (ItemFilter) session.getAttribute (filtername);
					if (filter == null)
					{
						filter = new ItemFilter();
						session.setAttribute (filtername, filter);
					}

					// alter the filter using the inputs
					String param;
					if ((param = request.getParameter("reset")) != null && param.equals("yes"))
					{
						// resets the entire filter
						filter.setType (null);
						filter.setAuthor (null);
						filter.setStatus (null);
						filter.getFields().put("view", null);
						if (m_logging)
							m_baseServlet.log(getName() + ": Reset item filter");
					}
					else
					{
						// sets the type part of the filter
						param = request.getParameter("filter_type");
						if (param.equals("0"))
							filter.setType (null);
						else
							filter.setType (param);

						// sets the author part of the filter
						param = request.getParameter("filter_author");
						if (param.equals("0"))
							filter.setAuthor (null);
						else
							filter.setAuthor(param);

						// sets the status part of the filter
						param = request.getParameter("filter_status");
						if (param.equals("0"))
							filter.setStatus (null);
						else
							filter.setStatus (param);

						// sets the view part of the filter
						param = request.getParameter("filter_view");
						if (param == null || param.equals("0"))
							filter.getFields().put("view", null);
						else
							filter.getFields().put("view", param);

						if (m_logging)
							m_baseServlet.log(getName() + ": Updated item filter");
					}

					// get the next page to display
					nextPage = request.getParameter("frompage");

				}

				//Handle the sitechooser cmc action
				else if (cmcaction.equals("sitechooser"))
				{
					//Get the new site from the available sites list
					int index = Integer.parseInt(request.getParameter("siteindex"));
					ISite theSite = ms.getAvailableSites(ctx)[index];
					if (m_logging)
					{
						m_baseServlet.log(getName() + ": Setting session site to : " + theSite.getName());
					}

					//Save the new site in the session data
					session.setAttribute("com.brimeria.cmc.site", theSite);

					//Remove any existing site tree from the site, so a new one will be created for 
					//the new site
					session.removeAttribute("com.brimeria.cmc.browserbranch");
					session.removeAttribute("com.brimeria.cmc.browserbranchisitem");
					session.removeAttribute("com.brimeria.cmc.sitetree");

					// remove any current edit items from the session (after attempting to unlock them)
					IItem storedItem = (IItem)session.getAttribute("com_brimeria_cmc_editItem");
					if (storedItem != null)
					{
						// attempt to unlock it
						try
						{
							storedItem.abandonChanges();
						}
						catch (SelfLoggingException sle)
						{
						}
						session.removeAttribute("com_brimeria_cmc_editItem");
						HashMap lockedItems = (HashMap)m_baseServlet.getServletContext().getAttribute("com.brimeria.cmc.lockeditems");
						synchronized (lockedItems)
						{
							lockedItems.remove(session.getId());
						}
					}

					//Get the new site access information, so that security checks can be made for the new site
					setAccessMap(session, theSite);

					//Get the page to view
					nextPage = Utils.getSetting(request, "entrypage", "ms-browse");
				}

				//Handle the sitetree cmc action
				else if (cmcaction.equals("sitetree"))
				{
					// check for force new tree request
					String newTree = request.getParameter("newtree");
					//Try to get an existing site tree from the session data
					SiteTree st = (SiteTree)session.getAttribute("com.brimeria.cmc.sitetree");

					//If there is no existing site tree, then create a new one for the current site
					if ((st == null) || (newTree != null && newTree.equalsIgnoreCase("true")))
					{
						//Create a new site tree
						ISite site = (ISite)session.getAttribute("com.brimeria.cmc.site");
						st = new SiteTree(site);

						//Save the site tree in the session data
						session.setAttribute("com.brimeria.cmc.sitetree", st);
					}

					//If there were type and id parameters in the request, then they probably
					//came from a link elsewhere, most likely a type-level search results link or link
					//from a details screen 
					//If there aren't, then get the last 'browserbranch' that was used to create a site tree
					//- if that is not set then assume that the start site tree should be shown
					Integer browserItem = null;
					Boolean browserBranchIsItem = null;
					if ((itemSystemID != null) && (typeSystemID != null))
					{
						browserItem = itemSystemID;
					}
					else
					{
						//Create a tree seeded with the last stored branch
						browserItem = (Integer)session.getAttribute("com.brimeria.cmc.browserbranch");
						browserBranchIsItem = (Boolean)session.getAttribute("com.brimeria.cmc.browserbranchisitem");
					}

					//Build the site tree to the given seed point
					if (m_logging)
					{
						m_baseServlet.log(getName() + ": Creating a site tree seeded on the item " + browserItem);
					}
					//A stored host is the tree's root: the tree opens there without an item
					Utils.BuildTreeToBranch(request, st, ms, ctx, Boolean.FALSE.equals(browserBranchIsItem) ? null : browserItem);

					//Get the page to view
					nextPage = request.getParameter("frompage");
					if (nextPage == null)
					{
						nextPage = "sitetree";
					}
				}

				//Handle the sitetreeupdate cmc action
				else if (cmcaction.equals("sitetreeupdate"))
				{
					// get the tree - note that it defaults to the site tree
					String treeName = request.getParameter("treename");
					if (treeName == null || treeName.length() == 0 || treeName.equals("null"))
						treeName = "com.brimeria.cmc.sitetree";
					SiteTree st = (SiteTree)session.getAttribute(treeName);

					//Get the parameters passed from the 'walktree' function in the JS
					int node = Integer.parseInt(request.getParameter("st_node"));
					int selectednode = Integer.parseInt(request.getParameter("st_selectednode"));
					if (selectednode >= 0)
					{
						st.setActiveNode(selectednode);
					}
					else
					{
						if ((node == -1) && (selectednode == -1))
						{
							st.setActiveNode(-1);
						}
					}
					String hiddenItems = request.getParameter("st_hiddenFields");
					String visibleItems = request.getParameter("st_visibleFields");

					//Process the open/closed list for hidden nodes
					StringTokenizer tok = new StringTokenizer(hiddenItems);
					while (tok.hasMoreTokens()) 
					{
						st.setOpenByNode(Integer.parseInt(tok.nextToken()), false);
					}

					//Process the open/closed list for visible nodes
					tok = new StringTokenizer(visibleItems);
					while (tok.hasMoreTokens()) 
					{
						st.setOpenByNode(Integer.parseInt(tok.nextToken()), true);
					}

					//Retrieve and process the item stored for the given node
					int id = 0;
					try
					{
						id = Integer.parseInt(request.getParameter("st_item"));
					}
					catch (NumberFormatException e)
					{
					}
					boolean storePosition = false;
					if (request.getParameter("storepos") != null)
					{
						storePosition = true;
					}

					//If storing the position, then the branch of the position is remembered in the session,
					//so that the site tree can be rebuilt to it later
					if (m_logging)
					{
						m_baseServlet.log(getName() + ": updating site tree to id " + id + " (storePosition = " + storePosition + ")");
					}
					if (id > 0)
					{
						//Get item for the node
						NodeItem theNodeItem = st.getNodeItem(id);

						//If a host, get the listed contents
						IItem[] branches;
						if (theNodeItem.isHost())
						{
							IHost st_host = (IHost)theNodeItem.getBranchItem();
							if (storePosition)
							{
								session.setAttribute("com.brimeria.cmc.browserbranch", new Integer(st_host.getKey().getIntKey()));
								session.setAttribute("com.brimeria.cmc.browserbranchisitem", new Boolean(false));
							}
							branches = st_host.getStructure(0).getChildItems();
						}

						//If an item, get the listed contents
						else
						{
							IItem st_item = (IItem)theNodeItem.getBranchItem();
							if (storePosition)
							{
								session.setAttribute("com.brimeria.cmc.browserbranch", new Integer(st_item.getKey().getIntKey()));
								session.setAttribute("com.brimeria.cmc.browserbranchisitem", new Boolean(true));
							}
							branches = st_item.getStructure(1, true).getChildItems();
						}

						//If there are no contained items, then mark the item as barren
						//and set that node as the last updated node
						if (branches.length == 0)
						{
							st.setBarren(id, true);
							st.setLastUpdatedNode(node);
						}

						//Otherwise, add the contents into the site tree, setting the last updated node
						else
						{
							st.add(branches, node, true);
						}
					}
					else
					{
						if (node >= 0)
						{
							if (storePosition)
							{
								//Get item for the node
								NodeItem theNodeItem = st.getTreeNode(node).getNodeItem();

								//If a host, remember the last visited host
								if (theNodeItem.isHost())
								{
									IHost st_host = (IHost)theNodeItem.getBranchItem();
									session.setAttribute("com.brimeria.cmc.browserbranch", new Integer(st_host.getKey().getIntKey()));
									session.setAttribute("com.brimeria.cmc.browserbranchisitem", new Boolean(false));
								}

								//If an item, remember the last visited item
								else
								{
									IItem st_item = (IItem)theNodeItem.getBranchItem();
									session.setAttribute("com.brimeria.cmc.browserbranch", new Integer(st_item.getKey().getIntKey()));
									session.setAttribute("com.brimeria.cmc.browserbranchisitem", new Boolean(true));
								}
							}
							st.setOpenByNode(node, true);
							st.setLastUpdatedNode(node);
						}
					}

					//Get the page to view
					if (jsp != null)
					{
						nextPage = jsp;
					}
					else
					{
						nextPage = "sitetree";
					}
				}

				//Handle the "impactreportupdate" cmc action
				else if (cmcaction.equals("impactreportupdate"))
				{
					if (m_logging)
					{
						m_baseServlet.log(getName() + ": Processing impact report tree update");
					}
					// get the tree - note that it defaults to the com.brimeria.client.cmc.impactreport
					String treeName = request.getParameter("treename");
					if (treeName == null)
						treeName = "com.brimeria.client.cmc.impactreport";
					ImpactReport ir = (ImpactReport)session.getAttribute(treeName);

					//Get the parameters passed from the 'walktree' function in the JS
					int node = Integer.parseInt(request.getParameter("st_node"));
					int selectednode = Integer.parseInt(request.getParameter("st_selectednode"));
					if (selectednode >= 0)
					{
						ir.setActiveNode(selectednode);
					}
					String hiddenItems = request.getParameter("st_hiddenFields");
					String visibleItems = request.getParameter("st_visibleFields");

					//Process the open/closed list for hidden nodes
					StringTokenizer tok = new StringTokenizer(hiddenItems);
					while (tok.hasMoreTokens()) 
					{
						ir.setOpenByNode(Integer.parseInt(tok.nextToken()), false);
					}

					//Retrieve and process the item stored for the given node
					int id = 0;
					try
					{
						id = Integer.parseInt(request.getParameter("st_item"));
					}
					catch (NumberFormatException e)
					{
					}

					//Process the open/closed list for visible nodes
					tok = new StringTokenizer(visibleItems);
					int currentNodeNum =0;
					while (tok.hasMoreTokens()) 
					{
						currentNodeNum=Integer.parseInt(tok.nextToken());
						ir.setOpenByNode(currentNodeNum, true);
					}
					if (id != 0){
						NodeItem rootItem = ir.getRootItem();
						//Get item for the node
						NodeItem theNodeItem = ir.getNodeItem(id);

						//Get the dependents of the selected resource
						List dependents = null;
						TransferResource[] resources = null;
						
							ITransfer transfer = (ITransfer)rootItem.getBranchItem();
							TransferResource selectedResource = (TransferResource)theNodeItem.getBranchItem();
							dependents = transfer.getImpactReportDependents(selectedResource);


						//If there are contained items, add them to the site map
						//Otherwise set the node as barren
						if ((dependents == null) || (dependents.size() == 0))
						{
							ir.setBarren(id, true);
						}
						else
						{
							//Add the contents into the impact report tree
							ir.add((TransferResource[])dependents.toArray(new TransferResource[dependents.size()]), node , true);
						}
					}

					//Get the page to view
					if (jsp != null)
					{
						nextPage = jsp;
					}
					else
					{
						nextPage = "impact-report";
					}
				}

				//Handle the workflow cmc action
				else if (cmcaction.equals("workflow"))
				{
					//Get the main item
					IItem localItem = ms.getItem(ctx, new ItemKey(itemSystemID.intValue()));
					IItem oldItem = null;
					String itemName = localItem.getFullName();
					boolean multipleAction = false;
					int revertVersion = 0;

					//Handle extra items to perform the workflowactions on
					String[] extraItems = request.getParameterValues("xitem");
					if (extraItems != null)
					{
						multipleAction = true;
					}

					//Get the workflow parameters
					String itemaction = request.getParameter("itemaction");
					String auditnote = request.getParameter("auditnote");

					//Handle signoff and reject proper - deal with the main item first
					if (multipleAction)
					{
						boolean signoff = itemaction.equals("signoff");

						//Set up working variables for totals
						boolean itemsWorked = false;
						boolean itemsFailed = false;
						boolean itemsDeleted = false;

						//Set up an indicator of whether the a current item has been set
						boolean primaryItemSet = false;

						//Set up a counter for identifying where in the array the operation is
						int itemCount = -1;

						//Set up string builders for producing the detailed results for when the action is performed on multiple items
						StringBuffer successMessage = new StringBuffer(GetTextMessage(signoff ? "signOffSuccessful" : "rejectSuccessful")).append("<br/><ul>");
						StringBuffer failureMessage = new StringBuffer(GetTextMessage(signoff ? "signOffFail" : "rejectFail")).append("<br/><ul>");
						StringBuffer deletedMessage = new StringBuffer(GetTextMessage(signoff ? "signOffDelete" : "rejectDelete")).append("<br/><ul>");
						StringBuffer hiddenForm = new StringBuffer("<form name=\"itemselection\">");

						//Iterate through all the items to performing the sign off (start with main item)
						while(true)
						{
							//Try to sign off the next item
							boolean thisOneDeleted = false;
							try
							{
								//Check that the user has access to the ms-workflow view for this item
								if (!Utils.checkViewAccess(request, localItem.getType().getKey().getIntKey(), MS_VIEW_PREFIX + "workflow"))
								{
									throw new AuthorizationException(GetFormatMessage("accessDenied").format(
										new Object[]{
											localItem.getType().getName(),
											Dispatcher.MS_VIEW_PREFIX + "workflow"
										}));
								}

								//Get the next status
								ITypeStatus currentStatus = localItem.getTypeStatus();
								ITypeStatus nextStatus;

								//Perform signoff
								if (signoff)
								{
									nextStatus = currentStatus.getNextTypeStatus();
									if (nextStatus == null)
									{
										throw new ResourceException(GetTextMessage("noSignOffStatus"));
									}

									if (m_logging)
									{
										m_baseServlet.log(getName() + ": signing off item " + itemName + " to status " + nextStatus.getStatus().getName());
									}
									localItem = localItem.signOff(auditnote);
								}

								//Perform rejection
								else
								{
									nextStatus = currentStatus.getRejectTypeStatus();
									if (nextStatus == null)
									{
										throw new ResourceException(GetTextMessage("noRejectStatus"));
									}

									if (m_logging)
									{
										m_baseServlet.log(getName() + ": rejecting item " + itemName + " to status " + nextStatus.getStatus().getName());
									}
									localItem = localItem.reject(auditnote);
								}

								//Check for deletion
								thisOneDeleted = (localItem == null);
								if (thisOneDeleted)
								{
									deletedMessage.append("<li>'").append(itemName).append("'");
									itemsDeleted = true;
								}

								//Update the success message
								else
								{
									successMessage.append("<li>'")
										.append(itemName)
										.append("' ")
										.append(GetTextMessage("toStatus"))
										.append(" ")
										.append(nextStatus.getStatus().getName());
									try {
										localItem.getSimpleName();
									}
									catch (AuthorizationException ex) {
										// The user has a lack of read access in the next status
										successMessage.append(" (").append(GetTextMessage("noStatusAccess")).append(")");
										thisOneDeleted = true;
									}
									itemsWorked = true;
								}
							}

							//Catch any lock problems
							catch (LockException ex)
							{
								failureMessage.append("<li>'").append(itemName).append("': ").append(GetTextMessage("userLocked"));
								itemsFailed = true;
							}

							//Catch any access problems
							catch (AuthorizationException ex)
							{
								failureMessage.append("<li>'").append(itemName).append("': ").append(ex.getMessage());
								itemsFailed = true;
							}

							//Catch any other constraint problems
							catch (ResourceException ex)
							{
								failureMessage.append("<li>'").append(itemName).append("': ").append(ex.getMessage());
								itemsFailed = true;
							}

							if (!thisOneDeleted)
							{
								//Add in hidden text box to maintain the list of items to change in the form
								hiddenForm.append("<input type=\"hidden\" name=\"xitem\" value=\"");
								hiddenForm.append("$").append(localItem.getType().getKey()).append("/").append("$").append(localItem.getKey()).append("\">");

								//The first time an item gets worked, set the item as the current item
								if (!primaryItemSet)
								{
									Utils.setContextItem(request, localItem);
									primaryItemSet = true;
								}
							}

							//Get the next item to work on, if there is one
							itemCount++;
							if (itemCount >= extraItems.length)
							{
								break;
							}
							if (m_logging)
							{
								m_baseServlet.log(getName() + ": Getting next item in multiple workflowing " + extraItems[itemCount]);
							}
							localItem = ms.getItem(ctx, new ItemKey(Integer.parseInt(extraItems[itemCount])));
							itemName = localItem.getFullName();
						}

						//If no item could be set as the current item, clear the context item
						if (!primaryItemSet)
						{
							Utils.setContextItem(request, "items", null);
						}

						//Finish off the form
						hiddenForm.append("</form>");

						//Build up the full message
						String fullMessage = hiddenForm.toString() + ((itemsWorked) ? successMessage.toString() + "</ul>" : "")
							+ ((itemsFailed) ? failureMessage.toString() + "</ul>" : "")
							+ ((itemsDeleted) ? deletedMessage.toString() + "</ul>" : "");

						//Forward to status page with message
						nextPage = Utils.forwardToStatus(request, fullMessage, itemsWorked || itemsDeleted, null);

						//Exit this method early, as we don't need the single item stuff
						return nextPage;
					}

					//Single item signoff, rejection or revert
					String workflowMessage = null;
					try
					{
						//Check that the user has access to the ms-workflow view for this item
						if (!Utils.checkViewAccess(request, localItem.getType().getKey().getIntKey(), MS_VIEW_PREFIX + "workflow"))
						{
							throw new AuthorizationException(GetFormatMessage("accessDenied").format(
								new Object[]{
									localItem.getType().getName(),
									Dispatcher.MS_VIEW_PREFIX + "workflow"
								}));
						}

						//Get the next status
						ITypeStatus currentStatus = localItem.getTypeStatus();
						
						//Perform signoff
						if (itemaction.equals("signoff"))
						{
							if (currentStatus.getNextTypeStatus() == null)
							{
								throw new ResourceException(GetTextMessage("noSignOffStatus"));
							}

							String newStatus = currentStatus.getNextTypeStatus().getStatus().getName();

							localItem = localItem.signOff(auditnote);
							workflowMessage = GetFormatMessage("singleSignOffSuccess").format(new Object[]{itemName, newStatus});
						}

						//Perform rejection
						else if (itemaction.equals("reject"))
						{
							if (currentStatus.getRejectTypeStatus() == null)
							{
								throw new ResourceException(GetTextMessage("noRejectStatus"));
							}						
							String newStatus = currentStatus.getRejectTypeStatus().getStatus().getName();
							
							localItem = localItem.reject(auditnote);
							workflowMessage = GetFormatMessage("singleRejectSuccess").format(new Object[]{itemName, newStatus});
						}

						//Perform an old version revert
						else if (itemaction.equals("revert"))
						{
							try
							{
								revertVersion = Integer.parseInt(request.getParameter("revertversion"));
							}
							catch (Exception e)
							{
								//Do nothing with the exception - deal with a non-numeric as an invalid version
							}

							//If there was an error - say so
							if (revertVersion == 0)
							{
								nextPage = Utils.forwardToStatus(
									request,
									GetFormatMessage("revertFailNoVersion").format(new Object[]{StringUtils.escapeHtml(request.getParameter("revertversion"))}),
									false, null);
							}

							//Otherwise do the revert and build the message
							else
							{
								localItem.revert(revertVersion, auditnote);
								workflowMessage = GetFormatMessage("revertSuccess").format(new Object[]{itemName, new Integer(revertVersion)});
							}
						}

						//Check for unauthorized action
						else
						{
							nextPage = Utils.forwardToStatus(
								request,
								GetFormatMessage("unauthorizedAction").format(new Object[]{StringUtils.escapeHtml(itemaction)}), 
								false, null);
						}
					}

					//If the item is locked and the lock is held in the current session, then
					//warn that the editing version needs to be saved prior to trying to action a version
					catch(LockException e)
					{
						//Find out if the item that is locked is the item being edited
						IItem storedItem = (IItem)session.getAttribute("com_brimeria_cmc_editItem");
						if ((storedItem != null) && (localItem.getKey().equals(storedItem.getKey())))
						{
							//If so, then tell the user that the item needs to be unlocked via save or cancel first
							throw new LockException(GetTextMessage("versionLockedItem"));
						}

						//If not, then pass the exception back up the chain
						throw e;
					}

					//Add a success message to the status if there is one
					if (workflowMessage != null)
					{
						//For a successful sign off or rejection, attempt to show the user the same version
						//of the item that they just worked on.  If they no longer have access, revert to the
						//new item
						try
						{
							//If they have just reverted, we don't want to show a signed off or rejected item,
							//so fetch and display the old version, so the user can see what was before their work
							if (revertVersion > 0)
							{
								localItem = ms.getFromOriginal(ctx, localItem.getOriginal().getKey(), revertVersion);
							}

							//Perform an initial check on whether the item exists to catch a deleted item
							// - if this doesn't throw an exception, then the item exists so update
							// the context item
							if (localItem == null)
							{
								//No item - display a 'deleted' message
								workflowMessage = GetFormatMessage("singleItemDeleted").format(new Object[]{itemName});
								Utils.setContextItem(request, "items", null);
							}
							else
							{
								//set the context to the next status version
								Utils.setContextItem(request, localItem);
							}
						}
						
						//The user no longer has access to the item
						catch (AuthorizationException aex)
						{
							//Clear the current item context
							Utils.setContextItem(request, "items", null);

							//Add in a 'no access' message to the workflow message
							workflowMessage += " (" + GetTextMessage("noStatusAccess") + ")";
						}

						catch (ResourceException rex)
						{
							//Clear the current item context
							Utils.setContextItem(request, "items", null);						
						}

						//Set up the status form, using an item path to get the new version
						nextPage = Utils.forwardToStatus(request, workflowMessage, true, null);
					}
				}

				//Handle the savesearch cmc action
				else if (cmcaction.equals("savesearch"))
				{
					ItemSearch searchDetails = (ItemSearch) session.getAttribute("com.brimeria.cmc.searchobject");
					String searchName = request.getParameter("name");
					String searchDesc = request.getParameter("description");
					boolean searchGlobal = false;
					IStoredSearch theSearch;

					if (null != request.getParameter("global"))
					{
						searchGlobal = true;
					}

					//Handle the "Save As" case - just create a new search object with the current details
					if (request.getParameter("saveaction").equals("create"))
					{
						//Create a search object
						theSearch = ms.createStoredItemSearch(ctx, searchDetails, searchName, null, searchGlobal, searchDesc);
					}

					//Default (handling "save" case) - update the existing search object with the new details
					else
					{
						//Refetch the search object, so that the persistent version is updated
						theSearch = (IStoredSearch)session.getAttribute("com.brimeria.cmc.storedsearch");

						//Apply the new search details to the search object
						theSearch.setSearchName(searchName.trim());
						theSearch.setSearchDescription(searchDesc.trim());
						theSearch.setPublic(searchGlobal);
						theSearch.setItemSearch(searchDetails);
					}

					try
					{
						theSearch.saveChanges();

						//Set up a status form confirming the successful save
						nextPage = Utils.forwardToStatus(
							request,
							GetFormatMessage("searchSaved").format(new Object[]{searchName}), 
							true, null);
					}

					catch(SelfLoggingException e)
					{
						m_baseServlet.log(getName() + ": Failed to save search - Error is '" + e.getMessage() + "'");
						nextPage = Utils.forwardToStatus(
							request,
							GetTextMessage("searchSaveFailed"), 
							false, e);
					}
				}

				//Handle the deletesearch cmc action
				else if (cmcaction.equals("deletesearch"))
				{
					try
					{
						String param = request.getParameter("searchselector");

						//Get the current site
						ISite theSite = (ISite)session.getAttribute("com.brimeria.cmc.site");

						//Refetch the item search
						IStoredSearch theStoredSearch = ms.getItemSearch(ctx, new SearchKey(Integer.parseInt(param)), theSite.getKey());

						//Delete the search
						theStoredSearch.delete();

						//Set up a status form confirming the successful deletion
						nextPage = Utils.forwardToStatus(
							request,
							GetFormatMessage("searchSaved").format(new Object[]{theStoredSearch.getSearchName()}), 
							true, null);
					}

					catch(SelfLoggingException e)
					{
						m_baseServlet.log(getName() + ": Failed to delete search - Error is '" + e.getMessage() + "'");
						nextPage = Utils.forwardToStatus(
							request,
							GetTextMessage("searchDeleteFailed"), 
							false, e);
					}
				}

				//Handle the deleteitem cmc action
				else if (cmcaction.equals("deleteitem"))
				{
					try
					{
						//Get the main item
						IItem localItem = ms.getItem(ctx, new ItemKey(itemSystemID.intValue()));
						String itemName = localItem.getFullName();

						//Delete the item - permanent delete is true unless the user specifically
						//configured out
						localItem.deleteAllVersions(Utils.getBooleanSetting(request, "permanentDelete", true));

						//forward to status page and return null to page for forwarding
						nextPage = Utils.forwardToStatus(
							request,
							GetFormatMessage("itemDeleted").format(new Object[]{itemName}), 
							true, null);
					}

					catch(SelfLoggingException e)
					{
						m_baseServlet.log(getName() + ": Failed to delete item - Error is '" + e.getMessage() + "'");
						nextPage = Utils.forwardToStatus(
							request,
							GetTextMessage("itemDeleteFailed"), 
							false, e);
					}
				}

				//Handle the breaklock cmc action
				else if (cmcaction.equals("breaklock"))
				{
					try
					{
						//Get the resource (transfer or item) and do the lock break
						String name;
						ILock theLock;
						if (((String)request.getAttribute("requestTypeID")).equals("transfers"))
						{
							//Get the transfer
							ITransfer transfer = (ITransfer) ms.getResource(ctx, new TransferKey(itemSystemID));
							name = transfer.getName();
							theLock = transfer.getLock();
						}
						else
						{
							//Get the item
							IItem localItem = ms.getItem(ctx, new ItemKey(itemSystemID.intValue()));
							name = localItem.getFullName();
							theLock = localItem.getLock();
						}
						theLock.breakLock();

						//Build up a status page stating that the lock was broken
						nextPage = Utils.forwardToStatus(
							request,
							GetFormatMessage("lockBroken").format(new Object[]{name}), 
							true, null);
					}

					catch(SelfLoggingException e)
					{
						m_baseServlet.log(getName() + ": Failed to break lock on item - Error is '" + e.getMessage() + "'");
						nextPage = Utils.forwardToStatus(
							request,
							GetTextMessage("lockBreakFailed"), 
							false, e);
					}
				}

				//Handle the commitproperties cmc action
				else if (cmcaction.equals("commitproperties"))
				{
					try
					{
						String param = request.getParameter("properties");
						Enumeration props = request.getParameterNames();

						if (param.equals("user"))
						{
							//We are updating the user preferences
							IUser user = ms.getUser(ctx);
							HashMap preferences = user.getUserData();

							while (props.hasMoreElements())
							{
								String current_prop = (String)props.nextElement();
								if (current_prop.startsWith("prop_"))
								{
									String propname;
									String propvalue;
									if (current_prop.startsWith("prop_bitmap_"))
									{
										propname = current_prop.substring(12);
										propvalue = readBitmapToString(request, current_prop);

										//special case : when storing the search criteria, also refresh the search criteria on the session
										if (current_prop.equals("prop_bitmap_searchcriteria"))
											session.setAttribute("com.brimeria.cmc.searchcriteria",
												new SearchCriteriaBitmap(Integer.parseInt(propvalue), applicationBundle));
									}
									else if (current_prop.equals("prop_todolist")) 
									{
										// special case : as the property is sitespecific, store the
										// todoview with the site key
										propvalue = request.getParameter(current_prop);
										ISite site = (ISite)session.getAttribute("com.brimeria.cmc.site");
										propname = "ms:todo" + site.getKey().getIntKey();
									} 
									else 
									{
										propname = current_prop.substring(5);
										propvalue = request.getParameter(current_prop);
									}

									//If the value of the property exists and has been changed, then set it
									if ((propvalue != null) && (!propvalue.equals("")))
									{
										preferences.put(propname, propvalue);
									}
								}
							}

							user.edit();
							user.setUserData(preferences);
							user.saveChanges();

							//Refresh the user preferences on the session
							session.setAttribute("com.brimeria.cmc.userpreferences", preferences);

							//Build up a status page stating that the preferences were saved
							nextPage = Utils.forwardToStatus(
								request,
								GetFormatMessage("preferencesSaved").format(new Object[]{user.getFullName()}), 
								true, null);
						}
						else if (param.equals("siteaccessrules"))
						{
							//We are updating branch access settings for the current site
							//Get the current site
							ISite site = (ISite)session.getAttribute("com.brimeria.cmc.site");

							//Prepare structures to hold the basic branch access settings
							ArrayList adminGroupsList = new ArrayList();
							ArrayList privilegesList  = new ArrayList();
							ArrayList protectedPrivilegesList  = new ArrayList();
							ArrayList protectedStatusesList = new ArrayList();

							while (props.hasMoreElements())
							{
								String current_prop = (String)props.nextElement();
								if (current_prop.startsWith("prop_"))
								{
									String[] values = request.getParameterValues(current_prop);
									for (int i=0; i<values.length; i++)
									{
										if (values[i].startsWith("grp"))
										{
											String groupId = values[i].substring("grp".length()).trim();
											GroupKey theGroupKey = new GroupKey(Integer.valueOf(groupId));
											if (current_prop.equals("prop_admingroups"))
											{
												adminGroupsList.add(theGroupKey);
											}
											else
											{
												m_baseServlet.log(getName() + ": Updating Rule Based Admin data, but found a group key (" + theGroupKey + ") in the wrong place + (" + current_prop + ")");
											}
										} 
										else if (values[i].startsWith("status"))
										{
											String statusId = values[i].substring("status".length()).trim();
											StatusKey theStatusKey = new StatusKey(Integer.valueOf(statusId));
											if (current_prop.equals("prop_protectedstatuses"))
											{
												protectedStatusesList.add(theStatusKey);
											}
											else
											{
												m_baseServlet.log(getName() + ": Updating Rule Based Admin data, but found a status key (" + theStatusKey + ") in the wrong place + (" + current_prop + ")");
											}
										}
										else if (values[i].startsWith("view"))
										{
											String viewId = values[i].substring("view".length()).trim();
											ViewKey theViewKey = new ViewKey(Integer.valueOf(viewId));
											if (current_prop.equals("prop_controlledprivs"))
											{
												privilegesList.add(theViewKey);
											}
											else if (current_prop.equals("prop_protectedprivs"))
											{
												protectedPrivilegesList.add(theViewKey);
											}
											else
											{
												m_baseServlet.log(getName() + ": Updating Rule Based Admin data, but found a view key (" + theViewKey + ") in the wrong place + (" + current_prop + ")");
											}
										}										
									}
								}
							}
							// Convert to arrays to save properties
							GroupKey[] adminGroups = (GroupKey[])adminGroupsList.toArray(new GroupKey[adminGroupsList.size()]);
							ViewKey[]  privileges = (ViewKey[])privilegesList.toArray(new ViewKey[privilegesList.size()]);
							ViewKey[]  protectedPrivileges = (ViewKey[])protectedPrivilegesList.toArray(new ViewKey[protectedPrivilegesList.size()]);
							StatusKey[] protectedStatuses = (StatusKey[])protectedStatusesList.toArray(new StatusKey[protectedStatusesList.size()]);

							//Get set the administrator properties related to site access
							site.getBranchAccessRules().setAdminProperties(adminGroups, privileges, protectedPrivileges, protectedStatuses);

							//Build up a status page stating that the the rules were updated
							nextPage = Utils.forwardToStatus(
								request,
								GetFormatMessage("bb_adminsaved").format(new Object[]{site.getName()}), 
								true, null);
						}
						//Administrative properties
						else if (param.startsWith("admin"))
						{
							//Check for administrative rights
							if (!Utils.isAdminUser(request))
							{
								throw new AuthorizationException(GetTextMessage("notAdministrator"));
							}

							//Build new administrator properties object
							Properties adminProps = new Properties();

							while (props.hasMoreElements())
							{
								String current_prop = (String)props.nextElement();
								if (current_prop.startsWith("prop_"))
								{
									String propname;
									String propvalue;
									if (current_prop.startsWith("prop_bitmap_"))
									{
										propname = current_prop.substring(12);
										propvalue = readBitmapToString(request, current_prop);

										//special case : when storing the search criteria, also refresh the search criteria in the application
										if (current_prop.equals("prop_bitmap_searchcriteria"))
											m_baseServlet.getServletContext().setAttribute("com.brimeria.cmc.searchcriteria", new SearchCriteriaBitmap(Integer.parseInt(propvalue), applicationBundle));
									}
									else
									{
										//Get the required property and value
										propname = current_prop.substring(5);
										propvalue = request.getParameter(current_prop);
									}

									//If the value of the property exists and has been changed, then set it
									if ((propvalue != null) && (!propvalue.equals("")))
									{
										adminProps.setProperty(propname, propvalue);
									}
								}
							}

							//Update the old properties for the first administrator property - all have just been replaced 
							if (param.equals("admin-icons"))
							{
								//Replace the old properties with the new ones
								ms.setProperties(ctx, iconCategory, adminProps);

								//Reset the icon settings held in the application attributes
								m_baseServlet.getServletContext().setAttribute("com.brimeria.cmc.typeicons", adminProps);

								//Build up a status page stating that the the properties were updated
								nextPage = Utils.forwardToStatus(
									request,
									GetTextMessage("iconsSaved"), 
									true, null);
							}

							//Update the old properties for all the other properties (default and general)
							else
							{
								//Replace the old properties with the new ones
								ms.setProperties(ctx, appCategory, adminProps);

								//Reset the admin settings held in the application attributes
								m_baseServlet.getServletContext().setAttribute("com.brimeria.cmc.adminproperties", adminProps);

								//Build up a status page stating that the the properties were updated
								nextPage = Utils.forwardToStatus(
									request,
									GetTextMessage("adminSaved"), 
									true, null);
							}
						}

						//Force reloading of the date-time format global setting
						Utils.FormatDate(request, new Date(), true);
					}

					catch(SelfLoggingException e)
					{
						m_baseServlet.log(getName() + ": Failed to commit property changes - Error is '" + e.getMessage() + "'");
						nextPage = Utils.forwardToStatus(
							request,
							GetTextMessage("propSaveFail"), 
							false, e);
					}
				}

				//Handle the reattach cmc action
				else if (cmcaction.equals("reattach"))
				{
					String statusMessage = null;
					String auditMessage = Utils.getSetting(request, "dragAndDropMessage", "No Audit Message set");
					boolean actionSuccessful = false;
					boolean removeBindings = false;
					boolean mapPrimary = true;

					try
					{
						//Find whether the attach point is a branch point (host) or an item
						boolean bindToHost = ((String)request.getAttribute("requestTypeID")).equals("hosts");

						//Find the source item key
						int srcItemKey = Integer.parseInt(request.getParameter("srcitem"));

						// check that the target isn't the same as the item we are attaching up
						if (srcItemKey == itemSystemID.intValue())
						{
							throw new ResourceException(GetTextMessage("noSelfAttach"));
						}

						//Get the source item and its type and parent
						IItem srcItem = ms.getItem(ctx, new ItemKey(srcItemKey));
						IType srcItemType = srcItem.getType();
						IItem theParent = srcItem.getParent();

						// see if the operation is to replace existing binds, or uniquely add or uniquely replace the primary parent
						String mapType = request.getParameter("maptype");
						if (mapType.equals("unique"))
						{
							// this will remove all existing item binds
							removeBindings = true;
						}
						else if (mapType.equals("add"))
						{
							// this will remove any existing item binds that match those in the new binding
							mapPrimary = false;
						}
						// if not just set the new parent

						//Check for edit access
						if (!Utils.checkViewAccess(request, srcItemType.getKey().getIntKey(), MS_VIEW_PREFIX + "edit"))
						{
							throw new AuthorizationException(GetFormatMessage("accessDenied").format(
								new Object[]{
									srcItemType.getName(),
									Dispatcher.MS_VIEW_PREFIX + "edit"
								}));
						}

						//If the item type is freely attachable then the item can always be rebound to the new item
						if (srcItemType.isFreelyAttachable())
						{
							//Get edit lock on the source item
							srcItem.edit();

							//Do the bind to the given host OR item
							if (bindToHost)
							{
								srcItem.bindToHost(ms.getHost(ctx, new HostKey(itemSystemID.intValue())), false);
							}
							else
							{
								if(removeBindings)
								{
									srcItem.clearBindings();
								}
								else if(mapPrimary && theParent != null)
								{
									srcItem.unbindFromItem(theParent.getKey());
								}
								srcItem.bindToItem(new ItemKey(itemSystemID), mapPrimary, ((ISite)session.getAttribute("com.brimeria.cmc.site")).getDefaultViewKey());
							}

							//Set up the audit message
							srcItem.setAuditDescription(auditMessage);

							//Save the item
							srcItem.saveChanges();

							actionSuccessful = true;
						}

						//Otherwise, see if the parent item's type has an attachment point that matches the destination type
						else
						{
							//Calculate the list of attachPoints available on the type of the attached item
							// (there could be more than one)
							IAttachPoint[] possibleAttachments = srcItemType.getAttachPoints();

							//If there are no attachment points on the item and it is being bound to a host, then
							//binding will work, otherwise it fails.
							if (possibleAttachments.length == 0)
							{
								//If there are no attachable points for the item, and it is the host
								//being attached to, then add the item to the host
								if (bindToHost)
								{
									//Get the edit lock on the source item
									srcItem.edit();

									//Do the rebinding to the top level host
									srcItem.bindToHost(ms.getHost(ctx, new HostKey(itemSystemID.intValue())), false);

									//Set up the audit message
									srcItem.setAuditDescription(auditMessage);

									//Save the item
									srcItem.saveChanges();
									actionSuccessful = true;
								}

								//Provide a jump-out if trying to do an item bind
								else
								{
									throw new ResourceException(GetFormatMessage("noBranchAttach").format(new Object[]{srcItemType.getName()}));
								}
							}

							//Handle the available attachment points
							else
							{
								//Binding to an item
								int newAttachPoint = itemSystemID;
								if (!bindToHost)
								{
									//Iterate through all attachment points available to the item
									//to try the various possible binding types
									for (int i=0; i<possibleAttachments.length; i++)
									{
										//Compare the key of the current possible attachment with
										//the key of the new attach point
										if (possibleAttachments[i].getItemKey().getIntKey() == newAttachPoint)
										{
											//Get an edit lock on the item
											srcItem.edit();

											// remove existing binds
											if(removeBindings)
											{
												srcItem.clearBindings();
											}
											else if(mapPrimary && theParent != null)
											{
												srcItem.unbindFromItem(theParent.getKey());
											}
											//Rebind the item to the correct location and unbind from the existing location
											srcItem.bindToItem(possibleAttachments[i].getItemKey(), mapPrimary, ((ISite)session.getAttribute("com.brimeria.cmc.site")).getDefaultViewKey());

											//Set up the audit message
											srcItem.setAuditDescription(auditMessage);

											//Do the save
											srcItem.saveChanges();

											//Indicate a successful change
											actionSuccessful = true;

											//Exit the for loop
											break;
										}
									}
								}
								

								//Throw an error if the action was not performed
								if (!actionSuccessful)
								{
									SiteTree siteTree = (SiteTree) session.getAttribute("com.brimeria.cmc.sitetree");
									String branchName = siteTree.getNodeItem( itemSystemID ).getName();
									throw new ResourceException(GetFormatMessage("invalidBranchAttach").format(new Object[]{srcItemType.getName(), branchName}));
								}
							}
						}

						/******************************************************************
						 * If binding the item, remove the original item from the current
						 * tree.  Put this in a new location in the SiteTree to match the
						 * new binding.  This means we don't have to rebuild the site-tree
						 */

						//If the item is originally linkable, then move it
						if (srcItemType.isLinkable())
						{

							SiteTree siteTree = (SiteTree) session.getAttribute("com.brimeria.cmc.sitetree");

							// NOTE: only remove if not multiple parents (other than 'unique' bind-types)
							if( ((theParent == null) || removeBindings || mapPrimary) )
							{
								// this code assumes the tree path is either one long or multiple parents
								// if not multiple parents, it removes all nodes that match the item
								// unless a unique attach in which case only these are removed
								NodeItem parentNodeItem = null;
								boolean deleteAllSiblings = false;
								if( theParent != null && !bindToHost )
								{
									if( srcItemType.isFreelyAttachable() )
									{
										if(mapPrimary)
											parentNodeItem = siteTree.getNodeItem(theParent.getKey().getIntKey());
									}
									else
									{
										if(theParent != null)
											deleteAllSiblings = true;
									}
								}
	
								// remove any of this item from the siteTree
								siteTree.removeItem(srcItem, deleteAllSiblings, parentNodeItem);
							}
							//Get the original item and bind it into the tree
							//(bindToItem only sets bind if the parent exists in the tree)
							try
							{
								siteTree.bindToItem(srcItem, itemSystemID);
							}
							catch (NoSuchElementException e)
							{
								//no parent in the tree so do nothing
							}
						}

						//Deal with setting the new item context for the non-thrown-exception case
						//(this takes advantage of the sitetree to find the parent item)
						SiteTree st = (SiteTree)session.getAttribute("com.brimeria.cmc.sitetree");
						NodeItem currActiveItem = st.getActiveNode().getNodeItem();
						String activeType = "hosts";
						if (!currActiveItem.isHost())
						{
							try
							{
								activeType = "$" + String.valueOf(((IItem)currActiveItem.getBranchItem()).getType().getKey().getIntKey());
							}
							catch (Exception ex)
							{
								activeType = "unknown";
							}
						}
						Utils.setContextItem(request, activeType, "$" + String.valueOf(currActiveItem.getId()));
						nextPage = "treeitems";
					}
					catch(LockException ex)
					{
						nextPage = Utils.forwardToStatus(
							request,
							GetTextMessage("attachLockFailed"), 
							false, ex);
					}
					catch(AuthorizationException ex)
					{
						nextPage = Utils.forwardToStatus(						
							request,
							GetTextMessage("attachResourceFailed"), 
							false, ex);
					}
					catch(ResourceException ex)
					{
						nextPage = Utils.forwardToStatus(					
							request,
							GetTextMessage("attachNotFound"), 
							false, ex);
					}
				}

				//Handle the unassign template cmc action
				else if (cmcaction.equals("unassigntemplate"))
				{
					String viewId = null;
					try
					{
						//Get the item
						IItem item = (IItem)session.getAttribute("com_brimeria_cmc_editItem");

						// get the selected viewId
						viewId = request.getParameter("viewid");

						// remove the contained item
						item.removeContainedItem("ms-view" + ":" + viewId);

						//Get the page to view
						nextPage = jsp;
					}
					catch(SelfLoggingException e)
					{
						m_baseServlet.log(getName() + ": Failed to unassign template for view id '" + viewId + "' - Error is '" + e.getMessage() + "'");
						nextPage = Utils.forwardToStatus(
							request,
							GetTextMessage("unassignTemplateFailed"), 
							false, e);
					}
				}

				//If we get here, then the cmc action is not recognized - log an error
				else
				{
					m_baseServlet.log(getName() + ": Unknown cmc action " + cmcaction);

					//Go to jsp or view
					nextPage = (jsp == null) ? view : jsp;
				}
			}

			//If there was no valid cmc action, then go to the requested jsp page
			else if (jsp != null)
			{
				if (m_logging)
				{
					m_baseServlet.log(getName() + ": Forwarding to jsp-defined page - " + view + ".jsp");
				}
				nextPage = jsp;
			}
		}
		catch (Exception e)
		{
			String mainMessage = GetTextMessage("internalError"); 
			nextPage = Utils.forwardToStatus(
				request,
				mainMessage,
				false, e);
			throw new DispatcherProcessingException(getName() + " failed: " + mainMessage, nextPage);
		}

		return nextPage;
	}

	/**
	 * This function forwards the request to the uri specified
	 * @param uri  the uri to which the request should be forwarded
 	 */
	protected void forwardRequest
	(
		String uri,
		HttpServletRequest	req, 
		HttpServletResponse	res
	)
	throws ServletException
	{
		if (m_logging)
		{
			m_baseServlet.log(getName() + ": forwarding to " + uri);
		}
		RequestDispatcher rd = m_baseServlet.getServletContext().getRequestDispatcher(uri);

		try
		{
			rd.forward(req, res);
		}
		catch (Exception e) 
		{
			if (m_logging)
			{
				m_baseServlet.log(getName() + ": Failed to forward message to " + uri + " - " + e.getMessage());
			}
			if (e instanceof ServletException)
			{
				throw (ServletException)e;
			}
			throw new ServletException(e);
		}
	}

	/**
	 * Removes all CMC session and application attributes
	 */
	private void removeCMCAttributes
	(
		HttpServletRequest	request
	)
	{
		//Remove all CMC-related attribute from the session
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			HashSet attrsToKill = new HashSet();
			Enumeration enumer = session.getAttributeNames();
			while (enumer.hasMoreElements())
			{
				String attrName = (String)enumer.nextElement();
				if ((attrName.startsWith("com.brimeria.cmc.")) 
					|| (attrName.startsWith("com_brimeria_cmc_")))
				{
					attrsToKill.add(attrName);
				}
			}
			Iterator iter = attrsToKill.iterator();
			while (iter.hasNext())
			{
				session.removeAttribute((String)iter.next());
			}

			// release the lock on any currently locked items
			HashMap lockedItems = (HashMap) m_baseServlet.getServletContext().getAttribute("com.brimeria.cmc.lockeditems");
			IItem it;
			synchronized (lockedItems)
			{
				it = (IItem) lockedItems.get(session.getId());
			}
			if (it != null)
			{
				// attempt to unlock if it still exists
				try
				{
					m_baseServlet.log(getName() + ": Releasing lock on item: " + it.getFullName());
					it.abandonChanges();
				}
				catch (Exception e) 
				{
				}
				synchronized (lockedItems)
				{
					lockedItems.remove(session.getId());
				}
			}
		}
	}

	/**
	 * Sets up a session for the given request details
	 */
	private void setupNewSession
	(
		HttpServletRequest	request, 
		SecurityContextHandle	ctx, 
		Mediasurface		ms
	)
	throws AuthorizationException, ResourceException
	{
		// Remove extra CMC ingredients in case the user is called without logging out
		removeCMCAttributes(request);

		//Establish a new session, keeping the user's timezone from any previous one
		HttpSession oldSession = request.getSession(false);
		Object userTimezone = null;
		if (oldSession != null)
		{
			userTimezone = oldSession.getAttribute("cmcusertimezone");
			oldSession.invalidate();
		}
		HttpSession session = request.getSession(true);
		if (userTimezone != null)
		{
			session.setAttribute("cmcusertimezone", userTimezone);
		}

		//Get the user for the security context
		IUser theUser = null;
		theUser = ms.getUser(ctx);

		//Store the user preferences
		HashMap theUserData = theUser.getUserData();
		session.setAttribute("com.brimeria.cmc.adminuser", new Boolean(theUser.hasRights(1)));
		session.setAttribute("com.brimeria.cmc.userpreferences", theUserData);
		session.setAttribute("ctx", ctx);
		session.setAttribute("com.brimeria.cmc.login", new java.util.Date());
		session.setAttribute("com.brimeria.cmc.primaryserver", theUser.getPrimaryServer());

		//Put the user into admin mode
		ms.setAdminMode(ctx, true);

		//Choose current site for user, if there is one
		ISite[] sites = ms.getAvailableSites(ctx);
		ISite currentSite = null;
		if (sites.length == 0)
		{
			throw new ResourceException(GetTextMessage("noSitesAvailable"));
		}
		else if (sites.length == 1)
		{
			currentSite = sites[0];
		}
		else
		{
			//The user has a choice of sites, so use the preference site if there is one,
			//otherwise use the first available site

			int defaultSiteID = Integer.parseInt(Utils.getSetting(request, "defaultsite", "0"));
			for (int i=0; i<sites.length; i++)
			{
				if (sites[i].getKey().getIntKey() == defaultSiteID)
				{
					currentSite = sites[i];
					break;
				}
			}
			if (currentSite == null)
			{
				//Set the first site as the default
				currentSite = sites[0];
			}
		}
		session.setAttribute("com.brimeria.cmc.site", currentSite);

		//Configure up the type/view access information for the site
		setAccessMap(session, currentSite);

		// set up column settings
		// the admin file may have a 'column sort' setting
		String sortColumn = Utils.getSetting(request, "defsortcol", null);
		ColumnBitSet defaultCBS;
		if(sortColumn != null)
		{
			int sortColumnNun = Integer.parseInt(sortColumn);
			boolean sortDescending = Utils.getSetting(request, "defsortdesc", "false").equalsIgnoreCase("true");
			defaultCBS = new ColumnBitSet(sortColumnNun, sortDescending, applicationBundle );
		}
		else
		{
			defaultCBS = new ColumnBitSet(applicationBundle);
		}
		session.setAttribute("com.brimeria.cmc.columns", defaultCBS);

		// configure up boolean search settings
		if (theUserData.get("searchcriteria") != null) 
		{
			int searchCriteria = Utils.getIntegerSetting(request, "searchcriteria", -1);
			session.setAttribute("com.brimeria.cmc.searchcriteria", new SearchCriteriaBitmap(searchCriteria, applicationBundle));
		}
	}
	private static final Format emptyFormat = new MessageFormat("");
	/**
	 * Returns the Format fro a resource key.
	 * @param resourceKey  the resource key identifying the message
	 * @return  the text found at the given resourceKey, as a MEssageFormat object
	 */
	public static Format GetFormatMessage
	(
		String resourceKey
	)
	{
		if (applicationBundle==null)
		{
			throw new IllegalStateException("The message bundle has not been set up");
		}
		if (resourceKey == null)
		{
			return emptyFormat;
		}

		String value;
		try
		{
			value = applicationBundle.getString(resourceKey);
		}
		catch(MissingResourceException exc)
		{
			value = "???" + resourceKey + "???";
		}
		return new MessageFormat(value);
	}

	/**
	 * Returns the text found at the given resourceKey
	 * @param resourceKey  the resource key identifying the message
	 * @return  the text found at the given resourceKey
	 */
	public static String GetTextMessage
	(
		String resourceKey
	)
	{
		if (applicationBundle==null)
		{
			throw new IllegalStateException("The message bundle has not been set up");
		}

		String value;
		if (resourceKey == null)
		{
			value = "";
		}
		else
		{
			try
			{
				value = applicationBundle.getString(resourceKey);
			}
			catch(MissingResourceException exc)
			{
				value = "???" + resourceKey + "???";
			}
		}
		return value;
	}

	/**
	 * Returns a text string containing the combined value of all the checkboxes
	 *  on the request for the given parameter.
	 * @param request  The Http request for the current operation
	 * @param propname  the name of the checkbox group in the http request
	 * @return  the string containing the total value
	 * (These are rolled as powers so that the 1 bit is the address for the first
	 * option, the 2 bit is the address for the second, the 4 bit is the address
	 * for the third, and so on.)
	 */
	private String readBitmapToString
	(
		HttpServletRequest	request, 
		String 			propname
	)
	throws NumberFormatException
	{
		String[] propvalues = request.getParameterValues(propname);
		int totalVal = 0;
		for (int i=0; i < propvalues.length; i++)
		{
			totalVal += Integer.parseInt(propvalues[i]);
		}
		return Integer.toString(totalVal);
	}
}
