package com.brimeria.client.taglib;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * This tag will lookup a given Item from the server given its key.
 *
 */
public class GetItemTag extends MaeTagSupport
{
    /**
     * The name of the item we will store in the pageContext.
     */
    private String m_Id = null;
    /**
     * The url of the item.
     */
    private String m_Url = null;
    /**
     * The {@link ItemKey} of the item to retrieve from the server
     */
    private ItemKey m_ItemKey = null;
    /**
     * The {@link Integer} item key of the item to retrieve from the server
     */
    private Integer m_ItemId;
    /**
     * The scopt of the item once it has been retrieved.
     */
    private int m_Scope;
    /**
     * The flag which says if we should work out the host.
     */
    private boolean m_workOutHost = false;
    /**
     * The Mediasurface object referenced from the PageContext
     */
    private Mediasurface m_Mediasurface;

    /**
     * The construtor for this class. This will set the scope of the item to
     * {@link PageContext#PAGE_SCOPE}.
     *
     */
    public GetItemTag()
    {
        // Items are stored in page scope unless setScope says otherwise.
        m_Scope = PageContext.PAGE_SCOPE;
    }

    /**
     * Set the Id of the script variable to set.
     *
     * @param theId
     *            The name of the script variable containing the {@link IItem}
     */
    public void setId(String theId)
    {
        m_Id = theId;
    }

    /**
     * Set the URL of item to retrive.
     *
     * @param theUrl
     *            The url of the item to retrive
     */
    public void setUrl(String theUrl)
    {
        m_Url = theUrl;
    }

    /**
     * Whether or not to lookup the host, for example, if we are looking for "/foo/bar" and
     * the current view would serve "foo.example" then we could get "foo.example/foo/bar"
     *
     * @param host
     *            True if we are to compute the host before making the lookup
     *            otherwise False will just use the current security host
     */
    public void setWorkOutHost(String host) throws JspTagException
    {
        // The attribute name is passed so that a conversion error can name it.
        m_workOutHost = MaeUtils.jspBooleanValueOf(host, pageContext, "workOutHost");
    }

    /**
     * This is the Integer identifier for the item to lookup.
     *
     * @param theItemId
     *            The {@link Integer} identifier for the item to lookup.
     * @throws JspException
     */
    public void setItemId(Integer theItemId) throws JspException
    {
        // Both fields are set, but doStartTag only checks the key.
        m_ItemId = theItemId;
        m_ItemKey = new ItemKey(m_ItemId);
    }

    /**
     * Set the scope to store the lookup item as.
     *
     * @param theScope
     *            The scope to store the item.
     * @throws JspException
     */
    public void setScope(String theScope) throws JspException
    {
        try
        {
            // Scope names are mapped to PageContext constants. An unknown name becomes a JSP error
            // that quotes it.
            m_Scope = MaeUtils.sourceToApiScope(theScope);
        }
        catch (IllegalArgumentException e)
        {
            throw MaeUtils.createJspTagException(pageContext, "scopeIllegal_scope", theScope);
        }
    }

    /**
     * Perform the action of the tag. This will take the settings and then find
     * the required item from the server.
     *
     * @return Whether to skip the body.
     */
    public int doStartTag() throws JspException
    {
        IItem retrieved_item = null;
        m_Mediasurface = getMediasurface();
        SecurityContextHandle sch = getSecurityContextHandle();

        if (m_Mediasurface == null)
        {
            throw MaeUtils.createJspTagException(pageContext, "mediasurfaceNotFound");
        }

        // Either a URL or an item id must be given.
        if (m_ItemKey == null && m_Url == null)
        {
            throw MaeUtils.createJspTagException(pageContext, "itemNotSpecified");
        }

        try
        {
            // A URL takes precedence over an item id when both are set.
            if (m_Url != null)
            {
                // Looks the URL up on the host of the request item rather than through the
                // security context.
                if (m_workOutHost)
                {
                    IItem requestedItem = MaeUtils.getRequestItem(pageContext);
                    if (requestedItem != null)
                    {
                        IHost myHost = requestedItem.getHost();
                        retrieved_item = myHost.getItem(m_Url);
                    }
                    else
                    {
                        // Without a request item there is no host, so this is an error rather than
                        // a fall back to the security-context lookup.
                        throw MaeUtils.createJspTagException(pageContext, "cantFindAHost");
                    }
                }
                else
                {
                    retrieved_item = m_Mediasurface.getItem(sch, m_Url);
                }
            }
            else if (m_ItemKey != null)
            {
                retrieved_item = m_Mediasurface.getItem(sch, m_ItemKey);
            }
        }
        catch (AuthorizationException e)
        {
            // Authorization and resource failures get distinct messages. Other runtime exceptions
            // pass through unwrapped.
            throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
        }
        catch (ResourceException e)
        {
            throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
        }

        // Stored under m_Id in the chosen scope, matching the variable GetItemTEI declares.
        pageContext.setAttribute(m_Id, retrieved_item, m_Scope);

        return Tag.SKIP_BODY;
    }

    /**
     * Release after the attributes have been converted to variables.
     *
     * @return Whether we should just evaluate the page again.
     */
    public int doEndTag() throws JspException
    {
        // Fields are reset after each use so a reused handler does not carry over the previous
        // lookup.
        clearDown();
        return Tag.EVAL_PAGE;
    }

    /**
     * Tidys up this tag after use
     *
     */
    public void clearDown()
    {
        super.clearDown();
        m_Mediasurface = null;

        m_ItemKey = null;
        m_Url = null;
        m_Id = null;
        // Back to the constructor's default scope.
        m_Scope = PageContext.PAGE_SCOPE;
        m_ItemId = null;
        m_workOutHost = false;
    }
}
