package com.brimeria.client.servlets;

import atg.servlet.DynamoHttpServletRequest;

import com.brimeria.client.ConnectionException;
import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.IType;
import com.brimeria.client.IView;
import com.brimeria.client.InitException;
import com.brimeria.client.Mediasurface;
import com.brimeria.client.cmc.Utils;
import com.brimeria.client.taglib.IChainedException;
import com.brimeria.client.taglib.MaeUtils;
import com.brimeria.client.taglib.SessionTimeoutHandler;
import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.ViewData;
import com.brimeria.datatypes.ViewKey;
import com.brimeria.general.AuthenticationException;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.Base64;
import com.brimeria.general.ContainedLinkResourceException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.SecurityContextNotFoundException;
import com.brimeria.general.SerializableObjectCache;
import com.brimeria.general.ViewNotFoundException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet to drive the Mediasurface Delivery MVC framework,
 * to display content from a Content Delivery Server.
 * 
 * Extend this servlet to add additional processing (eg. authentication)
 */
public class MediasurfaceControllerServlet extends HttpServlet {
	// Some frequently used parameter names
	private static final String VIEW_WEB_ANALYTICS_PARAM = "view-web-analytics";
	private static final String TOKEN_PARAM = "token";
	private static final String VIEW_PARAM = "view";
	private static final String VERSION_PARAM = "version";
    private static final String TEMPLATE_ID_PARAM = "TemplateID";
	private static final String GROUP_PARAM = "group";
		
	// Is this code running within the ATG Dynamo
	// application server?
	private static final boolean IN_DYNAMO;
	
	// Path where template directories are located
	private String templateBase;
	
	// Separator between type name and view name in template paths
	private String templateSeparator;
	
	// Extension used on template files
	private String templateExtension;
	
	// Separator between view name and group in template names
	private String templateGroupSeparator;
	
	// Character encoding used for parameters on requests
	private String requestEncoding;
	
	// Any prefixes of URL path which should bypass Mediasurface processing
	private String[] bypassStems;
    
   // Do we perform logging?
    private boolean logging;

    private String authenticateRealm;
    
    // What do we do if item not found?
    private boolean forwardToDefaultServlet;

    // Default view
    private String defaultViewName;

    // Name of the site the default view name was obtained for
    private String defaultViewSiteName;

    // The name for the type which represents extra content
    private String ContentReferenceObjectTypeName;

    // The name for the type which represents the links to the templates
    private String templateRefTypeName;
    
    // The number of requests that should be processed before the
    // defaultViewName should be reloaded
    private static final int REQUESTS_BETWEEN_VIEW_RELOADS = 40;
    
    // The number of requests left until default view name is reloaded
    private int requestsLeftBeforeViewReload  = 0;
    
    private DispatcherManager m_dispatchManager;

    // The object types that will currently be considered as 
    // ContentReferenceObjectTypes.
    private Hashtable currentContentReferenceObjectTypes;

    private String presentationTemplateFieldName;

    // Cache templaterefs against object dates
    private SerializableObjectCache viewToTemplateMapCache;

    private SerializableObjectCache renderingTemplateReferenceCache;
    private int viewNameToIDCacheSize;

    // Cache View names to their associated id. One cache per site, placed within
    // the following map. The site name is used as the key.
    private Map allViewNameCaches;

    //the template value that should be supplied when no template record has
    //been associated with the requested item.
    private String OLD_STYLE_TEMPLATE = "4.7_style_processing";

    private boolean  useContainerContextFactory = false;
    
    private String binaryServletName;
    private String defaultServletName;
    
    //Map to hold hostkey and wj tokens.
    private Map<HostKey, String> wjTokens = Collections.synchronizedMap(new HashMap<HostKey, String>());
    private static final String BASIC_PREFIX = "Basic " ;

    static {
        boolean dynamo = true;
        try {
            Class.forName("atg.servlet.DynamoHttpServletRequest");
        } catch(ClassNotFoundException exc) { 
            dynamo = false;
        }
        IN_DYNAMO = dynamo;
    }
    
    /** 
     * Initialise the servlet
     */
	public void init() throws ServletException {
		Mediasurface ms = null;

		authenticateRealm = this.getInitParameter("authenticate-realm", "Mediasurface");
        getServletContext().setAttribute("com.brimeria.client.servlets.authenticateRealm", authenticateRealm);
		templateBase = this.getInitParameter("template-base", "/WEB-INF/templates/");
        getServletContext().setAttribute("com.brimeria.client.servlets.template-base", templateBase);
		templateSeparator = this.getInitParameter( "template-separator", "/");
        getServletContext().setAttribute("com.brimeria.client.servlets.template-separator", templateSeparator);
		ContentReferenceObjectTypeName = this.getInitParameter("ContentReference-object-type-name", "ContentReference");
		getServletContext().setAttribute("com.brimeria.client.servlets.content-reference-type-name", ContentReferenceObjectTypeName);
        currentContentReferenceObjectTypes = new Hashtable();
        currentContentReferenceObjectTypes.put(ContentReferenceObjectTypeName, "member");
        templateRefTypeName = this.getInitParameter("template-referrer-type-name", "TemplateRef");		
		getServletContext().setAttribute("com.brimeria.client.servlets.template-ref-type-name", templateRefTypeName);                
        int size = Integer.parseInt(this.getInitParameter("view-to-template-map-cache-size", "10"));

        if (size > 0)
            viewToTemplateMapCache = new SerializableObjectCache(size);
        else
            viewToTemplateMapCache = null;
        
        size = Integer.parseInt(this.getInitParameter("physical-template-reference-cache-size", "10"));

        if (size > 0)
            renderingTemplateReferenceCache = new SerializableObjectCache (size);
        else
            renderingTemplateReferenceCache = null;

        viewNameToIDCacheSize = Integer.parseInt(this.getInitParameter("view-name-to-id-cache-size", "20"));
        allViewNameCaches = Collections.synchronizedMap(new HashMap());
        
        presentationTemplateFieldName = this.getInitParameter("presentation-template-field-name", "templateRef");
		getServletContext().setAttribute("templateRef", presentationTemplateFieldName);            
		templateExtension = this.getInitParameter("template-extension", ".jsp");
        getServletContext().setAttribute("com.brimeria.client.servlets.template-extension", templateExtension);
		templateGroupSeparator = this.getInitParameter("template-group-separator", "#");
        getServletContext().setAttribute("com.brimeria.client.servlets.template-group-separator", templateGroupSeparator);
		requestEncoding = this.getInitParameter("request-encoding", null);
        if (requestEncoding != null)
            getServletContext().setAttribute("com.brimeria.client.servlets.request-encoding", requestEncoding);
		logging = Boolean.valueOf(this.getInitParameter("logging", "false")).booleanValue();
        useContainerContextFactory = Boolean.valueOf(this.getInitParameter("use-container-context-factory", "false")).booleanValue();
        getServletContext().setAttribute("com.brimeria.client.servlets.logging", new Boolean(logging));
		binaryServletName = this.getInitParameter("default-binary-servlet-name");
		if(binaryServletName != null && getServletContext().getNamedDispatcher(binaryServletName) == null)
			this.log("Binary servlet name specified, but can't be found: " + binaryServletName + ". Binaries will not be served from ACM.");
		forwardToDefaultServlet = Boolean.valueOf(this.getInitParameter("forward-to-default-if-not-found", "false")).booleanValue();
		defaultServletName = this.getInitParameter("default-servlet-name", "default");
		if(getServletContext().getNamedDispatcher(defaultServletName) == null){
			forwardToDefaultServlet = false;
			defaultServletName = null;
		}
        
        // Work out default locale (if specified)
        String localeString = this.getInitParameter("defaultLocale", null);
        if(localeString != null){
            StringTokenizer tok = new StringTokenizer(localeString, ",");
			int numTokens = tok.countTokens();
			if(numTokens == 2){
				Locale.setDefault(new Locale(tok.nextToken(), tok.nextToken()));
			}else if(numTokens == 3){
				Locale.setDefault(new Locale(tok.nextToken(), tok.nextToken(), tok.nextToken()));
			}else{
				this.log("Invalid default locale specified (" + localeString + ")-  must be of form \"<language>,<country>(,<variant>)\"");
			}
		}
        
		// Work out bypass URL stem
		String rawBypassString = this.getInitParameter("bypass-url-stem", null);
        if(rawBypassString != null){
			StringTokenizer tok = new StringTokenizer(rawBypassString, ",");
			int numTokens = tok.countTokens();
			bypassStems = new String[numTokens];
			int count = 0;
			while(tok.hasMoreTokens()){
				bypassStems[count++] = tok.nextToken();
			}
			if(logging){
				for(int i=0;i<bypassStems.length;i++){
					this.log("Bypassing URL stem: " + bypassStems[i]);
				}
			}
        }
             
		// If able, connect to server now.
		try{
			ms = this.getMediasurface();
		}catch(InitException exc){
			//NOOP
		}catch(ConnectionException exc){
			//NOOP
		}
		
        // Custom dispatcher
        String dispatcherList = this.getInitParameter("dispatcher-list");
		if (dispatcherList != null)
		{
			// Store dispatcher list in servlet context so that connectors can use it
			// when determining if JDF can deal with a particular request
			getServletContext().setAttribute("com.brimeria.client.servlets.dispatcher-list", dispatcherList);
			
			try
			{
				m_dispatchManager = new DispatcherManager(dispatcherList, "MediasurfaceControllerServlet", this, logging);
			}
			catch(ServletException se)
			{
				log("Unable to initialise dispatcher manager (" + se + ")");
				m_dispatchManager = null;
			}
		}
		
		// Setup Markup editor with required markup editing styles
		String markupEditList = this.getInitParameter("markup-edit-styles", "/WEB-INF/classes/markupedit.properties");
		Properties markupProps = new Properties();
		InputStream markupFileStream = this.getServletContext().getResourceAsStream(markupEditList);
		try{
			markupProps.load(markupFileStream);
			Enumeration enumer = markupProps.propertyNames();
			ServletContext ctx = this.getServletContext();
			while(enumer.hasMoreElements()){
				String prop = (String)enumer.nextElement();
				ctx.setAttribute("wysiwyg.style." + prop, markupProps.getProperty(prop));
			}
		}catch(Exception me){
			if(logging){
				log("Failed to load markup edit styles: " + me);
			}
		}finally{
			try{
				markupFileStream.close();
			}catch(Exception ef){
				// NOOP
			}
		}
        
		//Now store the location for the WJ inject-code.inc file.
		this.getServletContext().setAttribute("wj-inject-file",this.getInitParameter("wj-inject-file", "/WEB-INF/WJ/inject-code.inc"));		
        
	}
    
    private boolean initializeViewNameCache () {
        
        return true;
    }

    /**
     * Determines whether the type, or one of its ancestors, is a
     * content reference type.
     **/
    private boolean isContentReferenceObjectType(IType checkType)
    {
        boolean isContentReferenceType = false;

        try
        {
            // Does the passed type contain the name specified
            // as the name for the type which is used for content references
            if(currentContentReferenceObjectTypes.containsKey(checkType.getKey()))
            {
                isContentReferenceType = true;
            }
            else
            {
                IType parentType = checkType;
                //There are ContentReferenceObjectTypes, but the
                //current type isn't an instance, so lets see if the type
                //is sub-class of a ContentReferenceObjectType.

                //We run the risk of running out of heap space if the server
                //hierarchy is really deep, ie. interms of Type Inheritance.
                Hashtable tempTypes = new Hashtable();

                //As mentioned above, we don't have a ContentReferenceObjectType
                //and checkType isn't one, so lets tunnel our way up the 
                //type astraction hierarchy.
                do{
                    //Add the current checkType's parent.
                    tempTypes.put(parentType.getKey(),"member");
                    if(currentContentReferenceObjectTypes.containsKey(parentType.getKey()))
                    {
                        isContentReferenceType = true;
                        break;
                    }
                    parentType = parentType.getParent();
                }while (parentType.getKey() != parentType.getParent().getKey());
                
                ////////////////////////////////////////////////
                //
                // Cache Management
                //
                ////////////////////////////////////////////////
                
                if(isContentReferenceType)
                {
                    //Push this newly found ContentReferenceObjectType
                    //onto the current ones
                    Enumeration enumer = tempTypes.keys();
                    while (enumer.hasMoreElements())
                    {
                        String newContentReferenceType = (String)enumer.nextElement();
                        currentContentReferenceObjectTypes.put(newContentReferenceType, "member");
                    }
                }
            }
        }
        catch (ResourceException re)
        {
            isContentReferenceType = false;
        }
        catch (AuthorizationException re)
        {
            isContentReferenceType = false;
        }
        return isContentReferenceType;
    }
    
    /**
     * Method that alters a template path, so that the view name 
     * become the template name, which also retains most of the
     * template path from the passed destination String. Only
     * destinations ending in ".jsp" are altered; otherwise null is returned.
     */
    private String amendTemplateWithView (String destination, String view)
    {
        if(destination.endsWith(".jsp"))
        {
            return destination.substring(0,destination.lastIndexOf("/"))+"/" + view + ".jsp";
        }
        return null;
    }
    
    /**************************************************************************
     *
     *  Caching methods
     *
     **************************************************************************/
    private TemplateReferer getCachedTemplateReference(IItem item)
    {
        TemplateReferer tmpRef = new TemplateReferer();
        try  
        {
            if (renderingTemplateReferenceCache == null)
            {
                //the cache has not been initialised
                if (logging)
                    log("Not cacheing template record item : "+item.getSimpleName());
                
                tmpRef.setLastUpdate(item.getUpdateDate());
                tmpRef.setPresentationTemplate(item.getFieldValue(presentationTemplateFieldName));
                if (tmpRef.getPresentationTemplate() == null)
                {
                    if (logging)
                        log("The "+presentationTemplateFieldName+" field, for item "+item.getSimpleName()+" is null. This is invalid");
                    tmpRef = null;
                }                    
            }
            else
            {
                //has this item been cached
                if (renderingTemplateReferenceCache.containsKey(item.getKey()))
                {
                    tmpRef = (TemplateReferer)renderingTemplateReferenceCache.get(item.getKey());
                    //check the last update date
                    if (tmpRef.getLastUpdate().before(item.getUpdateDate()))
                    {
                        //cache invalid, so update from the template record
                        if (logging)
                            log("Updating cache with template record item : "+item.getSimpleName());
                            
                        tmpRef.setLastUpdate(item.getUpdateDate());
                        tmpRef.setPresentationTemplate(item.getFieldValue(presentationTemplateFieldName));
                        renderingTemplateReferenceCache.put(item.getKey(), tmpRef);
                    }
                    else
                    {
                        if (logging)
                            log("Using the cached template record item : "+item.getSimpleName());
                    }    
                }    
                else 
                {
                    //no, its not cached
                    if (logging)
                        log("Adding to the cache, template record item : "+item.getSimpleName());
                    
                    tmpRef.setLastUpdate(item.getUpdateDate());
                    tmpRef.setPresentationTemplate(item.getFieldValue(presentationTemplateFieldName));
                    if (logging)
                        log("adding the template URL : "+tmpRef.getPresentationTemplate());
                    renderingTemplateReferenceCache.put(item.getKey(), tmpRef);
                }
            }
        }
        catch (AuthorizationException ae)
        {
            if (logging)
                log("getCachedTemplateReference: "+ae);
            tmpRef = null;
        }
        catch (ResourceException re)
        {
            if (logging)
                log("getCachedTemplateReference:  "+re);
            tmpRef = null;
        }        
        return tmpRef;
    }    

    private IItem getContainedItemsTemplateRecord(IItem item, String viewID) 
                                    throws AuthorizationException, 
                                           ResourceException
    {
        IItem templateRecord = null;
        try
        {
            templateRecord = item.getContainedItem("ms-view:"+viewID);            
        }
        //As item can be owned by any Site, the following can
        //just throw an exception.
        catch (ContainedLinkResourceException clre)
        {
            //viewID does not refer to us, so lets nullify our return
            //value 
            if (logging)
                log("ContainedLinkResourceException: No contained link with the name ms-view:"+viewID+" exists.");
            
            templateRecord = null;
        }
        catch (AuthorizationException ae)
        {
            throw new AuthorizationException("Lookup of contained item link (ms-view:"+viewID+" was not possible "+ae);
        }
        catch (ResourceException re)
        {
            throw new AuthorizationException("Lookup of contained item link (ms-view:"+viewID+" was not possible "+re);
        }    
        return templateRecord;            
    }
     
    /**
     *  Resolves the rendering template for the item and view id, using the
     *  template record contained in the item under "ms-view:<view id>".
     *  If no template record exists, OLD_STYLE_TEMPLATE is returned so that
     *  the <type>/<view name>.jsp mapping is used. Returns null on error.
     */
    
    private String getTemplateReference(HttpServletRequest req, IItem item, String view)
    {
        try
        {
            IItem templateRecord = getContainedItemsTemplateRecord(item, view);
            
            if(templateRecord == null)
            {
                if (logging)
                    log("No template record has been found for view "+view+" key, defaulting to 4.7 style <type>/<view name>.jsp processing");
                
                //the site configuration has not been upgraded
                //to associate a view to a template record
                return OLD_STYLE_TEMPLATE; 
            }
            else
            {   
                //so here we have a TemplateRecord Instance, so we have a cached method
                //to do the lookup.
                TemplateReferer lookup = getCachedTemplateReference(templateRecord);
                if(lookup == null)
                {
                    //Here we didn't get a valid TemplateReference object
                    log("The template record does not contain the expected field to a rendering jsp.");
                    return null;
                }
                else
                {
                    if (logging)
                        log("The template record specifies the template : "+lookup.getPresentationTemplate());
                    
                    String destination = lookup.getPresentationTemplate();
                    return destination;
                }
            }
        }
        catch (AuthorizationException ae)
        {
            if(logging)
                log("AuthorizationException in getTemplateReference : "+ae);
            return null;
        }
        catch (ResourceException re)
        {
            if(logging)
                log("ResourceException in getTemplateReference :"+re);
            return null;
        }

    }
    
    /**
     * If the view is not in the passed cache, populates the cache with
     * the names and ids of all views of the site.
     */
    private synchronized void refreshViewNameCache(SerializableObjectCache currCache, String view, ISite site)
                                            throws AuthorizationException,
                                                   ResourceException
    {
        String viewID = null;
        String siteName = null;
            
        viewID =(String)currCache.get(view);
        if (viewID == null)
        {
            siteName = site.getName();
            //given the current lookup failed, first 
            //populate cache with all view names to ids.
            IView[] allViews = site.getAllViews();
            int i=0;
            while (i<allViews.length)
            {
                if (logging)
                    log("populating view name to id cache, with view ("+allViews[i].getName()+") and its id, "+Integer.toString(allViews[i].getKey().getIntKey()));
                currCache.put(allViews[i].getName(), Integer.toString(allViews[i++].getKey().getIntKey()));            
            }                    
        }
    }
    
    
    /**
     * Looks up the id of the named view in the site's view name cache,
     * creating and filling the cache as needed.
     */
    private String lookupViewID(String view, ISite site)
    {        
        String siteName = null;
        String viewID = null;
        try
        {

            siteName = site.getName();
            //Create the cache for this site if it does not exist yet.
            SerializableObjectCache currCache = (SerializableObjectCache)allViewNameCaches.get(siteName); 
            if (currCache == null)
            {
                allViewNameCaches.put(siteName, new SerializableObjectCache (viewNameToIDCacheSize));
                currCache = (SerializableObjectCache)allViewNameCaches.get(siteName); 
                if (logging)
                    log("New site "+siteName+", setup the viewNameCache");
                
            }
                
            viewID =(String)currCache.get(view);
                
            if (viewID == null)
            {
                refreshViewNameCache(currCache, view, site);
                viewID =(String)currCache.get(view);
                //check again
                if (viewID == null)
                {
                    //this is wrong
                    log("ERROR: The ms.getItem(ctx, url, true) has indicated that the view ("+view+") exists, but it has " +
                                 "not been returned from the refeshViewNameCache() method.");
                    return null;
                }
            }
        }
        catch (AuthorizationException ae)
        {
            log("AuthorizationException: during lookup of view "+view+" from the site ("+siteName+") : "+ae);
        }
        catch (ResourceException re)
        {
            log("ResourceException: during lookup of view "+view+" from the site ("+siteName+") : "+re);
        }
        if (logging)
            log("Found "+view+" in the viewNameCache with id "+viewID);
        
        return viewID;
    }
    
	/**
	 * Obtain the template path for rendering a request.
	 * A TemplateID request parameter selects the template item directly.
	 * Otherwise the template record associated with the view is used;
	 * if there is none, the path is determined by the following cascade:
	 * templateBase[type]templateSeparator[group]templateGroupSeparator[view]templateExtension
	 * if that file exists, else
	 * templateBase[type]templateSeparator[view]templateExtension
	 *
	 * @return the path to use to render the item, or null if none was found
   **/
    private String getRenderingTemplate(HttpServletRequest req,
        HttpServletResponse res,
										IItem item,
										String view) 
                                        throws ServletException
    {
        String destination = null;
        String viewID = null;
        
        try 
        {
            // Has the template been forced?
			String templateId = req.getParameter(TEMPLATE_ID_PARAM);
			if(templateId != null)
			{
				try
				{
					Mediasurface ms = this.getMediasurface();
					SecurityContextHandle ctx = getSecurityContext(req, ms);
					IItem templateItem = ms.getItem(ctx, new ItemKey(Integer.parseInt(templateId)));
					return templateItem.getFieldValue(presentationTemplateFieldName);
				}
				catch(NumberFormatException exc)
				{
					//NOOP
				}
				catch(InitException exc)
				{
					//NOOP
				}
				catch(ConnectionException exc)
				{
					//NOOP
				}
			}			
                                                             
            viewID = lookupViewID(view, item.getSite());
            if (viewID == null)
            {
                if (logging)
                    log("There is no view with the name "+view+", located within the ViewName cache. ");

                return null;
            }
            //need to get the template reference
            destination = getTemplateReference(req, item, viewID);
            
            if (destination == OLD_STYLE_TEMPLATE)
            {
                if (logging)
                    log("No rendering template record entry has been determined for the "+
                                      "requested item ( "+item.getFullName()+" ). " +
                                      "Defaulting to use the old 4.7 <type>/<view>.jsp template mapping");
            }
            else if (destination == null)
            {
                this.log("Error processing the template record entry for "+
                                     "the requested item ( "+item.getFullName()+" )");
                
                return null;
            }
            
            //Make the item available to the rendering template.
            req.setAttribute("requestItem", item);

            //If a Site has not been configured properly, i.e. the views configured
            //do not reference the TemplateRecords correctly, the following occurs.
            //we use a 4.7 <type>/<view> style rendering template path, as you can see
            //below, using the following search priority.
            //<type>/<group>#<view>.jsp
            //and if the above is not found
            //<type>/<view>.jsp
            if (destination.equals(OLD_STYLE_TEMPLATE)) {
                try{
                    //if a conmponent has not been bound to this viewname we 
                    //use the mapped path.
                    destination = getCascadePath(item.getType().getName(), view, getRequestGroup(req));
                }catch(java.net.MalformedURLException murle){
                    throw new ServletException(murle.getMessage(),murle);
                }
            }
        }
        catch(AuthorizationException ae)
        {
            if (logging)
                log("AuthorizationException: "+ ae.toString());
            return null;
        }catch(ResourceException re)
        {
            if (logging)
                log("ResourceException: "+re.toString());
            return null;
        }
        return destination;
    }

	private String getInitParameter(String name, String defaultValue){
		String value = this.getInitParameter(name);
		return value == null ? defaultValue : value;
	}
	
	  /**
	   * Read the whole response of a Web Journey server request, or null on failure.
	   */
	  private String getOutputFromWJServer(URL wjUrl) {
		  String retVal = null;
		  HttpURLConnection http = null;
		  InputStream  in       = null;
		  try {
			URLConnection urlConnection = wjUrl.openConnection();
			http = (HttpURLConnection) urlConnection;
			http.connect();
			in       = new BufferedInputStream(http.getInputStream());
			ByteArrayOutputStream out      = new ByteArrayOutputStream();
			byte[]       buf      = new byte[1024];
			int          n        = 0;
			while (-1!=(n=in.read(buf)))
			  {
			    out.write(buf, 0, n);
			  }
			out.close();
			in.close();
			retVal = out.toString();
		} catch (IOException e) {
			if(logging)
				log("Unable to read output stream from Web journey server" + e.getMessage());
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// NOOP
				}
			}
			if(http != null)
				http.disconnect();
		}
		return retVal;
	  }
	  
	/**
	 * Check if the current Web Journey token is valid and return the token.
	 */
	private String checkAndGetWJToken(SecurityContextHandle ctx, HttpServletRequest req, HttpServletResponse res, Mediasurface ms) {
			
		String wjProxyUrl = null;
		String wjToken = null;
		IHost host = null;
		try {
			
			// retrieve the hostname and the port from the http request
			host = ms.getHost(ctx, req.getServerName()+":"+req.getServerPort());
			wjToken = wjTokens.get(host.getKey());
			wjProxyUrl = host.getProperty("wjproxyurl");
			//Add "/" character to the end of wjProxyUrl for correct REST service call
			wjProxyUrl = wjProxyUrl.endsWith("/") ? wjProxyUrl : wjProxyUrl + "/";
			if(wjToken == null) {				
				String wjUserName = host.getProperty("wjusername");
				String wjPassword = host.getProperty("wjpassword");
				String wjDBName = host.getProperty("wjdbname");
				String wjAuth = Base64.encodeString(wjUserName+":"+wjPassword);						
				URL wjUrl = new URL(wjProxyUrl+"getToken?auth="+URLEncoder.encode(wjAuth, "UTF-8")+"&catalog="+wjDBName+"&callback=foo");
				wjToken = getOutputFromWJServer(wjUrl);
				wjToken = (wjToken != null) ? wjToken.substring(5,wjToken.length() -3) : wjToken;
				wjTokens.put(host.getKey(), wjToken);
			} else {
				URL wjUrl = new URL(wjProxyUrl+"isTokenValid?token="+wjToken+"&callback=foo");
				String isTokenValid = getOutputFromWJServer(wjUrl);
				isTokenValid = (isTokenValid != null) ? isTokenValid.substring(4,isTokenValid.length() -2) : isTokenValid;
				if(isTokenValid == null || isTokenValid.equalsIgnoreCase("false")) {
					String wjUserName = host.getProperty("wjusername");
					String wjPassword = host.getProperty("wjpassword");
					String wjDBName = host.getProperty("wjdbname");
					String wjAuth = Base64.encodeString(wjUserName+":"+wjPassword);						
					wjUrl = new URL(wjProxyUrl+"getToken?auth="+URLEncoder.encode(wjAuth, "UTF-8")+"&catalog="+wjDBName+"&callback=foo");
					wjToken = getOutputFromWJServer(wjUrl);
					wjToken = (wjToken != null) ? wjToken.substring(5,wjToken.length() -3) : wjToken;
					wjTokens.put(host.getKey(), wjToken);
				}
			}
		} catch (Exception e) {
			if(logging)
				log("Unable to get and check WJ token " + e.getMessage());
			try {
				res.sendError(203);	
			}
			catch (Exception ex)	{
				
			}
		} 
		return wjToken;			
	}

	 /**
    * Perform servlet processing
    *
    */
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{
		try{
			Mediasurface ms = this.getMediasurface();
			SecurityContextHandle ctx = getSecurityContext(req, ms);
			String view;
            
			if(requestEncoding != null)
				req.setCharacterEncoding(requestEncoding);
			
			IType type = null;
			IItem item = null;
            
			// Determine request path
			String path = getUrlPath(req, false);
         	
            //set this to be null, this is used as a return
            //value to work out if this code needs to run.
            RequestDispatcher dispatcher = null;
            IDispatcher localDispatcher = null;
            
            if (m_dispatchManager != null)
                localDispatcher = m_dispatchManager.getMappedDispatcher(path);
            
			if(m_dispatchManager != null && localDispatcher != null){
				view = getRequestView(req);
				if(logging)
					log("View retrieved is " + view + ", from path " + path + " (template separator : " + templateSeparator + ")");
				StringTokenizer st = new StringTokenizer(path, templateSeparator);
                //Skip the first token, so we can just directly pull the next token.
				st.nextToken();
                
				String stringType, stringItemID;
				try	{
					stringType = st.nextToken();
				}
				catch (NoSuchElementException exc)	{
					stringType = null;
				}
				try	{
					stringItemID = st.nextToken();
				}
				catch (NoSuchElementException exc)	{
					stringItemID = null;
				}
				//Validate the tokens.
				if(stringType == null || stringType.startsWith("?"))
					stringType = null;
				else if(logging)
					log("Model Forward : setting requestTypeID to " + stringType);
				if(stringItemID == null || stringItemID.startsWith("?"))
					stringItemID = null;
				else if(logging)
					log("Model Forward : setting requestItemID to " + stringItemID);

				Utils.setContextItem(req, stringType, stringItemID);
				req.setAttribute("requestView", view);
				if(logging)
					log("Model Forward : setting requestView to " + view);
				req.setAttribute("requestVersion", getRequestVersion(req));
				if(logging)
					log("Model Forward : setting requestVersion to " + getRequestVersion(req));
                req.setAttribute("requestGroup", getRequestGroup(req));
                if(logging)
                    log("Model Forward : setting requestGroup to " + getRequestGroup(req));
				if(logging)
					log("Forwarding request to IDispatcher: " + localDispatcher.getName());
				localDispatcher.processRequest(req, res);
				return;
			}else if(bypassStems != null){
				for(int i=0;i<bypassStems.length;i++){
					if(path.startsWith(bypassStems[i])){
						if(logging)
							this.log("Bypassing request. Path (" + path + ") matches a bypass stem");
						if(defaultServletName != null){
							getServletContext().getNamedDispatcher(defaultServletName).forward(req, res);
						}
						return;
					}
				}
			}
            
             
            String inSituMode = null;
			if((inSituMode = req.getHeader("ms-in-situ-editing")) != null || 
					(inSituMode = req.getParameter("ms-in-situ-editing")) != null){
				req.setAttribute("ms-in-situ-editing", inSituMode);
				if(ctx != null){
					ms.setAdminMode(ctx, true);
				}
			}
            String resolveLinksFlag = null;
            if ((resolveLinksFlag = req.getParameter("resolveLinks")) != null){
				req.setAttribute("resolveLinks", resolveLinksFlag);
			}


			// Check the web analytics flag and handshake with the web journey server to get a valid token.
			String viewWebAnalytics = getRequestViewWebAnalytics(req);
			if(viewWebAnalytics != null && viewWebAnalytics.toLowerCase().equals("true")) {
				String wjToken = checkAndGetWJToken(ctx, req, res, ms);
				if(res.isCommitted())
					return;
				if(wjToken != null) {
					String reqUrl = getUrlPath(req, true)+"?"+TOKEN_PARAM+"="+wjToken ;					
					res.sendRedirect(reqUrl);
					return;
				}
			}
			
			//////////////////////////////////////////////
			// getItem URL from request and attempt retrieval
			//////////////////////////////////////////////
			String url = this.getItemUrl(req);
			try{
				//We are checking the item in here. 
				//If ctx is null then this call to the 
				//server will fail and will come back with a
				//no authorization to view the file.
				item = ms.getItem(ctx, url, true);
			}catch(ViewNotFoundException vexc){
				if(logging)
					this.log("View not found for item with URL " + url + " (" + vexc.getMessage() + ")");
				// Return not found status
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}catch(ResourceException exc){
				int index = url.indexOf('?');
				//If/the item has not been retirved and the requested
				//URL does not end in a '/' character prior to the '?' character
				//the we need to check the URL is just after the
				//domain name or after the path, we add the '/' character
				//Note this action is only as a last resort if a request
				//fails or a request has been sent without'/' or '/?' 
				//between the URL and server name.
				if (url.charAt(url.length()-1) != '/' ||
						(index != -1 && url.charAt(index-1) != '/')){
					String newurl;
					if(index == -1){
						newurl = "http:" + url + "/";
					}else{
						newurl = "http:" + url.substring(0, index) + "/" + url.substring(index);
					}
					try{
						//If/the get is successful we will return an external
						//redirect to the user, the correct url for the requested
						//item. 
						ms.getItem(ctx, newurl, true);
						res.sendRedirect(newurl);
						return;
					}catch(Exception e){
						// No op here, just let the main exception path run.
					}
				}
				if(forwardToDefaultServlet){
					if(logging){
						log("Forwarding request for " + url + " to default servlet");
					}
					getServletContext().getNamedDispatcher(defaultServletName).forward(req, res);
					return;
				}
				if(logging)
					this.log("Unable to find item with URL " + url + " (" + exc + ")");
					// Return not found status
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
            
			if(logging)
				this.log("Processing request for item with URL " + url);
            
			// Obtain type of item
			type = item.getType();
            
            // Store item and type in request so that tags can use this rather than URL
            req.setAttribute("requestItem", item);
            req.setAttribute("requestType", type);
            
			// Obtain view
			view = this.getRequestView(req);
			if(view == null || "".equals(view)){
				// Use default view for site
				view = getDefaultView(item);
			}
            
			// Can we use binary servlet ?
			if(binaryServletName != null &&
				getServletContext().getNamedDispatcher(binaryServletName) != null &&
				type.isBinary() &&
				(view == null || view.equals(getDefaultView(item)))){
				dispatcher = getServletContext().getNamedDispatcher(binaryServletName);
				if(logging){
					this.log("Forwarding request to binary servlet");
				}
			} else {
				String templateRendererPath = getRenderingTemplate(req, res, item, view);
				if (templateRendererPath == null)
				{
					if(logging){
						this.log("No template determined for rendering this request object");
					}
					res.sendError(HttpServletResponse.SC_NOT_FOUND,"No Template can be found to render the requested item, "+
                                                                   item.getFullName());
					return;
				}

				dispatcher = req.getRequestDispatcher(templateRendererPath);
				if (logging)
					this.log("The Forwarding path for the rendering template is: "+templateRendererPath);
			}
			dispatcher.forward(req, res);
			return;
		}
        catch (SecurityContextNotFoundException ex)
        {
            // Probably a security context is invalid. We will pass it on to
            // the unauthorized method to log the user in, but first we must remove
            // the offending security context.
            removeSessionSecurityContext(req);
            unauthorized(req, res, ex);
            return;
        }
		catch(AuthorizationException exc){
			unauthorized(req, res, exc);
			return;
		}catch(ServletException exc){
			//An authorization failure while rendering arrives wrapped
			//in a ServletException; treat it as unauthorized.
			java.lang.Throwable rootCause = exc.getRootCause();
			if (rootCause instanceof AuthorizationException){
				unauthorized(req, res, (AuthorizationException)rootCause);
				return;
			}else if(rootCause instanceof IChainedException){
				// Many JSP containers wrap authorizaton exceptions
				// before sending them to the servlet with the initial
				// exception being buried inside a ChainedException rather
				// than an authorization exception. We need to check for this
				java.lang.Throwable rootRootCause = ((IChainedException)rootCause).getRootCause();
				if(rootRootCause instanceof AuthorizationException){
					unauthorized(req, res, (AuthorizationException)rootRootCause);	
					return;
				}
				throw exc;
			}else{
				throw exc;
			}
		}catch(InitException exc){
			throw new ServletException(exc.getMessage(), exc);
		}catch(ConnectionException exc){
			throw new ServletException(exc.getMessage(), exc);
		}catch(ResourceException exc){
			throw new ServletException(exc.getMessage(), exc);
		}catch (MalformedURLException exc) {
			throw new ServletException(exc.getMessage(), exc);
		} finally {
			if(requestsLeftBeforeViewReload > 0){
				requestsLeftBeforeViewReload--;
			}
		}
	}
	
	/**
	 * We are unauthorised, send an appropriate response
	 * If user not logged in indicate this to the user
	 * by sending WWW-Authenticate header prompting user to log in
	 */
	private void unauthorized(HttpServletRequest req, HttpServletResponse res, AuthorizationException excep) throws IOException{
		if(logging){
			this.log("Not authorized for " + this.getItemUrl(req) + ": " + excep.toString());
		}
		if(getSessionSecurityContext(req) == null){
			try{
				//Get the current host.
				String hostName = req.getServerName();
				Mediasurface ms = this.getMediasurface();
				IHost thisHost = ms.getHost(null, hostName + ":" + req.getServerPort());				
				//Only request user authentication if it is relevant to the site.
				if(thisHost.getSite().getAuthenticationMethod() != 0)
					res.setHeader("WWW-Authenticate", "Basic realm=\"" + authenticateRealm + '"');	
			}catch(Exception e){
				this.log("An exception occured when getting the host for " + this.getItemUrl(req) + ": " + e.toString());
				// User doesn't have rights to view site, or isn't logged in
				// so give them the benefit of the doubt
			}
		}
		// Return unauthorized status
		res.sendError(HttpServletResponse.SC_UNAUTHORIZED);	
	}
	
	/**
	 * Ping the mediasurface object, if the object has
	 * lost connection then it will be recreated.
	 * @param ms
	 * @return boolean  true if is connected, false otherwise
	 */
	private boolean checkConnection(Mediasurface ms) {
		boolean connectionStatus = false;
		try{
			connectionStatus = ms.isConnected();
		}catch(Throwable th) {
			if (logging )
			log("Error checking server connection status." + th.getMessage() + " Returning false");
			connectionStatus = false;
		}
		return connectionStatus;
	}
	
	/**
	 * Get the connected mediasurface object for this application,
	 * creating and storing a new one if none is available.
	 */
	private Mediasurface getMediasurface() throws InitException, ConnectionException, ServletException {
		Mediasurface ms;
		//check for a mediasurface object.
		Object msObj = this.getMediasurfaceObject();
		if(!(msObj instanceof Mediasurface) || !this.checkConnection((Mediasurface)msObj)){
			String mediasurfaceUrl = this.getInitParameter("mediasurface-url");
			String serverName = getInitParameter("server-name");
			int serverPort = 0;
			try {
				if(serverName != null){
					serverPort = Integer.parseInt(getInitParameter("server-port", "8080"));
				}
			}catch(NumberFormatException ex){
				if(logging)
					this.log("Invalid port number specified for server-port parameter");
				serverName = null;
			}
			synchronized(MaeUtils.m_mediasurfaceApplicationLock) {
				Object msObjRecheck = this.getMediasurfaceObject();
				if(msObjRecheck instanceof Mediasurface){
					// Have previous object. Check if it's connected
					if(this.checkConnection((Mediasurface)msObjRecheck)) {
						return (Mediasurface) msObjRecheck;
					}
				}
				//we have not found a valid mediasurface object, lets create
				//a new one.
                String factoryClass = null;
                
                if(useContainerContextFactory){
                    // Find the container's context factory class
                    factoryClass = System.getProperty("java.naming.factory.initial");
                }
				ms = this.createMediasurfaceObject(mediasurfaceUrl, serverName, serverPort, factoryClass);
				checkLicenceKey(ms);
				ServletContext context = this.getServletContext();
				context.setAttribute("ms", ms);
			}
		}else{
			ms = (Mediasurface)msObj;
		}
		return ms;
	}

    
	/**
	 * Create a new Mediasurface object
	 */
	protected Mediasurface createMediasurfaceObject(String mediasurfaceUrl, String serverName, int serverPort, String factoryClass) throws InitException, ConnectionException{
        	Mediasurface ms = new Mediasurface();
			mediasurfaceUrl =
				mediasurfaceUrl != null && !"".equals(mediasurfaceUrl)
					? mediasurfaceUrl
					: "//localhost/";
			if(serverName == null){
				// No server name and port. Mediasurface URL must be
				// specified
				ms.init(mediasurfaceUrl, factoryClass);
			}else{
				ms.init(mediasurfaceUrl, serverName, serverPort, factoryClass);
			}
            return ms;
	}
	
	/**
	 * Check that Mediasurface licence key permits use of JDF. Throw
	 * exception if not
	 */
	private void checkLicenceKey(Mediasurface ms) throws ServletException{
		if(this.logging)
			this.log("Checking module access...");
		try{
			if(!ms.hasModuleAccess(16)){
				if(this.logging)
					this.log("Licence key does not permit use of Java Delivery Framework");
				throw new ServletException("Licence key does not permit use of Java Delivery Framework");
			}else{
				if(this.logging)
					this.log("...licence key OK");
			}
		}catch(ResourceException e){			
			throw new ServletException(e);
		}
	}
	
	/**
	 * Get the mediaurface object for this application
	 */
	private Object getMediasurfaceObject(){
		ServletContext context = this.getServletContext();
		return context.getAttribute("ms");
	}
    
	/**
	 * Obtain security context from the session, the HTTP authentication header,
	 * the ctx parameter or the Cred parameter; null if none is available.
	 */
	public static SecurityContextHandle getSecurityContext(HttpServletRequest req, Mediasurface ms){
		SecurityContextHandle ctx = getSessionSecurityContext(req);
		if(ctx != null){
			return ctx;
		}
		
		SecurityContextHandle httpCtx = getHttpSecurityContext(req, ms);
		
		if(httpCtx != null){
			// A new session is started for the login, so a session id given before it is not kept
			HttpSession oldSession = req.getSession(false);
			if (oldSession != null)
				oldSession.invalidate();
			HttpSession session = req.getSession(true);
			if (session != null)
			{
				session.setAttribute("ctx", httpCtx);
				// Register a timeout handler for the session
				final String attrName = "_msTaglibTimeoutHandler";
				if (null == session.getAttribute(attrName))
				{
					session.setAttribute(attrName, new SessionTimeoutHandler(httpCtx));
				}
			}
			return httpCtx;
		}
		// If here, there was not a valid HTTP auth header in the request.

		//User may also be supplying an encoded security context using ctx param

        String ctxStr = req.getParameter("ctx");
        if(ctxStr != null){
			try{//Validate the security header.
                SecurityContextHandle paramCtx = SecurityContextHandle.fromString(ctxStr);
				HttpSession session = req.getSession(true);
				session.setAttribute("ctx", paramCtx);
				return paramCtx;
			}catch(Exception e){
				return null;			
			}
        }
		
		//User may also be supplying an encoded username password combination using Cred param
        String useridPassword = req.getParameter("Cred");
        if(useridPassword != null)
        {
			useridPassword = new String(Base64.decode(useridPassword), 0);
    		useridPassword = useridPassword.trim();
    		int colon = useridPassword.indexOf(':');
    		if (colon == -1 || colon == 0 || colon == useridPassword.length() - 1) {
    			return null;
    		}
    		String msUserName = useridPassword.substring(0, colon);
    		String msPassword = useridPassword.substring(colon + 1);
			if(msUserName != null && msPassword != null){
				try{
					SecurityContextHandle credCtx = ms.secureLogin(msUserName, msPassword);
					if(credCtx == null){
						return null;
					}
					HttpSession oldSession = req.getSession(false);
					if (oldSession != null)
						oldSession.invalidate();
					HttpSession session = req.getSession(true);
					if(session != null){
						session.setAttribute("ctx", credCtx);
						
						// Register a timeout handler for the session
						final String attrName = "_msTaglibTimeoutHandler";
						if (null == session.getAttribute(attrName))
						{
							session.setAttribute(attrName, new SessionTimeoutHandler(credCtx));
						} 
					}
					return credCtx;
				}catch(AuthenticationException exc){
					return null;
				}catch(ResourceException exc){
					return null;
				}
			}
        }
        return null;
	}
	
	/**
	 * @return Security context obtained from HTTP authentication header
	 * or possibly from previous HTTP auth header used on same tcp connection
	 */
	private static SecurityContextHandle getHttpSecurityContext(HttpServletRequest req, Mediasurface ms){
		String authorization = req.getHeader("Authorization");
		if(authorization == null){
			return null;
		}
		if(!authorization.startsWith("Basic ")){
			return null;
		}
		String basicCookie = authorization.substring("Basic ".length());
		String useridPassword = new String(Base64.decode(basicCookie));
		useridPassword = useridPassword.trim();
		int colon = useridPassword.indexOf(':');
		if(colon == -1 || colon == 0 || colon == useridPassword.length() - 1){
			return null;
		}
		String userid = useridPassword.substring(0, colon);
		String password = useridPassword.substring(colon + 1);	
		String offline = req.getHeader("Offline");
		try{
			if(offline == null || !offline.equals("true")){
				SecurityContextHandle ctx = ms.secureLogin(userid, password);
				return ctx;
			}else{
				SecurityContextHandle ctx = ms.secureLogin(userid, password, true);
				return ctx;
			}
		}catch(AuthenticationException exc){
			return null;
		}catch(ResourceException exc){
			return null;
		}
	}
    
    /**
     * Get security context from session, or null if not found
     */
    static SecurityContextHandle getSessionSecurityContext(HttpServletRequest req){
        HttpSession session = req.getSession(false);
        if(session == null){
            return null;
        }else{
            Object ctxObj = session.getAttribute("ctx");
            if(ctxObj instanceof SecurityContextHandle){
				return (SecurityContextHandle)ctxObj;
			}else{
				return null;
			}
        }
    }
    
	/**
	 * Remove a security context from a session
     */
	protected void removeSessionSecurityContext(HttpServletRequest req){
		HttpSession session = req.getSession(false);
		if(session != null){
			session.removeAttribute("ctx");
		}
	}

	/**
	 * Get URL of content item to be rendered from the
	 * current http request.
	 */
	private String getItemUrl(HttpServletRequest req){
		String path = getUrlPath(req, true);
		String version = this.getRequestVersion(req);
		String view = this.getRequestView(req);
		
		String host = req.getServerName();
		int port = req.getServerPort();
		return "//" + host + ':' + port + path + ((version == null) ? "" : ("?" + VERSION_PARAM + "=" + version))
			+ ((view == null) ? "" : (((version == null) ? "?" : "&") + VIEW_PARAM + "=" + view));
	}
	
	/**
	 * Get path used to request page, relative to servlet context
	 */
	private String getUrlPath(HttpServletRequest req, boolean useContext){
		String context = "";
		if(useContext){
			context = req.getContextPath();
			context = context == null ? "" : context;
		}
		String servletPath = req.getServletPath();	
		servletPath = servletPath == null ? "" : servletPath;
		String pathInfo = req.getPathInfo();
		if(pathInfo == null){
			pathInfo = context + servletPath;
		}else{
			pathInfo = context + servletPath + pathInfo;
		}
        if(logging)
            this.log("Request Path to use: " + pathInfo);
		return pathInfo;
	}
	
	/**
	 * Get template path to use for request, trying the group specific
	 * template first, then the plain type/view template
	 */
	private String getCascadePath(String typeName, String view, String grp) throws java.net.MalformedURLException{
		if(grp != null){
			String testPath = 
				templateBase + NameEncoder.encode(typeName) + templateSeparator +
				NameEncoder.encode(grp) + templateGroupSeparator +
				NameEncoder.encode(view) + templateExtension;
			if(this.isFileAvailable(testPath)){
				return testPath;
			}
		}
		return templateBase + NameEncoder.encode(typeName)
			+ templateSeparator + NameEncoder.encode(view)
			+ templateExtension;
	}
    
    /**
	* Test if file can be read relative to servlet context
	*/
    private boolean isFileAvailable(String testPath) throws java.net.MalformedURLException{
		String method = "testPath";
		if(getServletContext().getResource(testPath) != null){
			return true;
		}else{
			return false;
		}
	}
	
	private String getRequestViewWebAnalytics(HttpServletRequest req){
		String viewWebAnalytics = req.getParameter(VIEW_WEB_ANALYTICS_PARAM);
		if(IN_DYNAMO
		&& viewWebAnalytics == null
		&& req instanceof DynamoHttpServletRequest){
			return((DynamoHttpServletRequest)req).getQueryParameter(VIEW_WEB_ANALYTICS_PARAM);
		}else{
			return viewWebAnalytics;
		}		
	}
	
	private String getRequestView(HttpServletRequest req){
		String view = req.getParameter(VIEW_PARAM);
		if(IN_DYNAMO
		&& view == null
		&& req instanceof DynamoHttpServletRequest){
			return((DynamoHttpServletRequest)req).getQueryParameter(VIEW_PARAM);
		}else{
			return view;
		}
	}

	private String getRequestVersion(HttpServletRequest req){
		String version = req.getParameter(VERSION_PARAM);
		if(IN_DYNAMO
		&& version == null
		&& req instanceof DynamoHttpServletRequest){
			return ((DynamoHttpServletRequest)req).getQueryParameter(VERSION_PARAM);
		}else{
			return version;
		}
	}

    private String getRequestGroup(HttpServletRequest req){
        String grp = req.getParameter(GROUP_PARAM);
        if(IN_DYNAMO
        && grp == null
        && req instanceof DynamoHttpServletRequest){
            return ((DynamoHttpServletRequest)req).getQueryParameter(GROUP_PARAM);
        }else{
            return grp;
        }
    } 

	/**
	 * Obtain the name of the default view 
	 */  
	private synchronized String getDefaultView(IItem item) throws AuthorizationException, ResourceException {
		ISite site = item.getSite();
		if(defaultViewName == null || requestsLeftBeforeViewReload == 0 || !site.getName().equals(defaultViewSiteName)){
			boolean found = false;
			requestsLeftBeforeViewReload = REQUESTS_BETWEEN_VIEW_RELOADS;
			defaultViewSiteName = site.getName();
			ViewKey defaultKey = site.getDefaultViewKey();
			if(defaultKey != null){
				// Default view key has been set
				// See if there is a view with this key
				ViewData[] views = site.getViews();
				for(int ct=0, num=views.length;ct<num;ct++){
					ViewData view = views[ct];
					if(defaultKey.equals(view.getKey())){
						defaultViewName = view.getName();
						found = true;
					}
				}
			}
			if(!found){
				defaultViewName = "Standard";
			}
		}
		return defaultViewName;
	}
    
    class TemplateReferer implements Serializable 
    {
        private Date lastUpdate;
        public String presentationTemplate;
        
        public TemplateReferer()
        {
            presentationTemplate = "";
        }
    
        public Date getLastUpdate()
        {
            return lastUpdate;
        }
        public void setLastUpdate(Date date)
        {
            lastUpdate = date;
        }
        public String getPresentationTemplate()
        {
            return presentationTemplate;    
        }
        public void setPresentationTemplate(String string)
        {
            presentationTemplate = string;    
        } 
    }

}
