package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.Hashtable;

import javax.servlet.http.HttpUtils;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * Part of the 'search.*' tag family, which implement control via the search request description.
 * <p>
 * It is implemented similarly to the itemForm/siteForm tags in that it's made up of an envelope and head section that 
 * come before the body tag. 
 * </p><p>
 * The search context is either an item (set via <code>name</code>) or a site (set via <code>site</code>). The
 * <code>view</code> and <code>version</code> parameters are read from the query string of the target.
 * </p>
 */
public abstract class AbstractSearchFormTag extends TagMediatorImpl
{
    /** This is the target parameter key for the view */
    static final String VIEW_KEY = "view";

    /** This is the target parameter key for the version */
    static final String VERSION_KEY = "version";
    
    private String m_target;
    private IItem m_item;
    private ISite m_site;
    private String m_view;
    private String m_version;
    private String m_searchKey;
    private String m_searchValue;



    
    //--------------------------- TAG ATTRIBUTE SETTER METHODS -----------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public void setTarget(String theTarget)
    {

        m_target = theTarget;

    }//setTarget


    /**
     * Looks the site up through the Mediasurface instance with the caller's security context. The
     * result may be null, so the caller has to check it.
     */
    private ISite findSite(String siteName) throws JspException, ResourceException, AuthorizationException
    {
        Mediasurface mediasurface = getMediasurface();
        if (mediasurface == null)
        {
            // Without a Mediasurface instance no lookup is possible, so this fails before a
            // security context is requested.
            throw MaeUtils.createJspTagException(pageContext, "mediasurfaceNotFound");
        }
        SecurityContextHandle ctx = getSecurityContextHandle();           
        return mediasurface.getSite(ctx, siteName);
    }
    
    /**
     * Sets the MAE ISite object via its name.
     * 
     * @param siteName the new site name to use with the form
     * @throws JspException if the site cannot be looked up, or if no site is found for the name.
     */
    public void setSite(String siteName) throws JspException
    {
        // Both checked lookup exceptions are rethrown as JspTagException, which keeps this setter
        // within the JspException contract.
        try
        {
            m_site = findSite(siteName);
        } 
        catch (ResourceException ex)
        {
            throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
        } 
        catch (AuthorizationException ex)
        {
            throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
        }
        // A null result means no site matched the name. This is reported under its own message,
        // separate from lookup failures.
        if (m_site == null)
        {
            throw MaeUtils.createJspTagException(pageContext, "siteNotFound_name", siteName);
        }

    }//setSite


    /**
     * Return the item context.
     */
    public IItem getItem()
    {
        return m_item;
        
    }//getItem


    /**
     * Return the site context.
     */
    public ISite getISite()
    {
        return m_site;
        
    }//getISite
    

    /**
     * Sets the MAE item using the attribute name specified. This item form will act on this item.
     * 
     * @param name the page object name that is an item object
     * @throws JspException if the named attribute cannot be found, it is not an item object, or its type is not
     * linkable.
     */
    public void setName(String name) throws JspException
    {
        // A null or blank name leaves m_item unchanged, so init() uses the site context set
        // through setSite.
        if ((name != null) && !name.trim().equals(""))
        {
            m_item = (IItem) MaeUtils.findAttribute (pageContext, name, IItem.class, "itemNotFound_name");
            try
            {
                // Only linkable item types are accepted as a search context. Any other type
                // rejects the attribute.
                if (m_item.getType().isLinkable() == false)
                {
                    throw MaeUtils.createJspTagException(pageContext, "itemIsNotBranch_name", name);
                }
            }
            catch (ResourceException ex)
            {
                throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
            }
            catch (AuthorizationException ex)
            {
                throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
            }
        }

    }//setName

    
    //-----------------------------  IMPLEMENTATION OF INTERFACE IItemTagMediator -----------------------------------

    /**
     * {@inheritDoc}
     */
    public String getTarget()
    {
        return m_target;
        
    }//getTarget

    
    //--------------------------- Overidden methods ---------------------------
    /**
     * Overridden in order to free the members for the next usage in case a new HTTP request is received.
     */
    public void clearDown()
    {
        // All search state is reset so that a reused tag instance carries nothing into its next
        // request.
        super.clearDown();
        m_target = null;
        m_item = null;
        m_site = null;
        m_view = null;
        m_version = null;
        m_searchKey = null;
        m_searchValue = null;
    }//clearDown 
    
    
    /**
     * Renders the named markup part against the given object. Each subclass decides where the
     * markup comes from.
     */
    abstract public String formatPlaceholder(String thePlaceholderValue, Object theItem) throws JspException;


    // ------------------------- 
    // Internal methods
    // ------------------------- 

    
    void init() throws JspTagException
    {
        // establish what we're operating against
        
        //we now have the new search key/value to specify the current search context
        try
        {
            // An item context takes precedence when both an item and a site are set. The item's
            // URL becomes the search value; otherwise the site's name does.
            if (m_item != null)
            {
                    m_searchKey = SearchResultsTag.DEFAULT_BASE_ITEM;
                    m_searchValue = m_item.getUrl();
            }
            else
            {
                m_searchKey = SearchResultsTag.DEFAULT_SITE;
                m_searchValue = m_site.getName();
            }
        
        
        }
        catch (AuthorizationException exc)
        {
            throw MaeUtils.asJspTagException(pageContext, exc, "chainedException_excMsg");
        }
        catch (ResourceException exc)
        {
            throw MaeUtils.asJspTagException(pageContext, exc, "chainedException_excMsg");
        }
        
        // process the attributes passed in the target field. (hack)
        
        int paramDivider = m_target.indexOf('?');
        // Only the text after the first '?' of the target is parsed. A target without '?' leaves
        // view and version null. For example, "results.jsp?view=live&version=2" gives view "live"
        // and version "2".
        if (paramDivider != -1)
        {
            String paramString = m_target.substring (paramDivider + 1, m_target.length());
        
            Hashtable params = HttpUtils.parseQueryString(paramString);

            // parseQueryString maps each key to a String array. Only the first value of a repeated
            // parameter is kept.
            String[] views = (String[]) params.get(VIEW_KEY);
            if (views != null)
            {
                m_view = views[0];
            }

            String[] versions = (String[]) params.get(VERSION_KEY);
            if (versions != null)
            {
                m_version = versions[0];
            }
        }
    }
    /**
     * Key, value, view and version are set only by init(). Before it runs, or after clearDown,
     * these getters return null.
     */
    String getSearchSpecKey()
    {
        return m_searchKey;
    }
    String getSearchSpecValue()
    {
        return m_searchValue;
    }
    String getView()
    {
        return m_view;
    }
    String getVersion()
    {
        return m_version;
    }

}// AbstractSearchFormTag
