package com.brimeria.client.taglib;

import com.brimeria.client.IEditable;
import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Reads the bound items of an item, or the unbound items of a host.
 * <p>
 * The total number of results is stored in the page attribute <code>totalBindings</code>.
 * </p>
 */
public class BindingsTag 
    extends ItemTagSupport  
{
    private static final String TAG_NAME = "bindings"; 
    /**
     * The pattern is read once when the class loads and is shared by all instances.
     */
    private static final String DEFAULT_PATTERN = Defaults.getDefaultBody(TAG_NAME); 
    
    private String m_fields;
    private boolean m_referenceItemsOnly = false;
    private String[] m_types;
    

    protected String getDefaultPattern() { return DEFAULT_PATTERN; }

    // ----- CUSTOM TAG METHODS -----

    /**
     * For a host, the unbound items are read.
     */
    protected IItem[] getItems(IHost host) throws ResourceException, AuthorizationException
    {
        // Both overloads delegate to one method, which branches on the parent's runtime type.
        return getItemsfromItemOrHost(host);
    }
    
    protected IItem[] getItems(IItem item) throws ResourceException, AuthorizationException
    {
         return getItemsfromItemOrHost(item);
    }
    
    protected IItem[] getItemsfromItemOrHost(IEditable theParent) throws ResourceException, AuthorizationException
    {
        ItemFilter theFilter = null;
         
        // Sort field and view are not filter arguments. They are passed separately to the lookup
        // calls below.
        theFilter = new ItemFilter(getNumber(), 
                                   getStartPosition(),
                                   null,
                                   null,
                                   null,
                                   getStatus(),
                                   getAuthor());
        // The type attribute is parsed again on every read, so m_types always follows the current
        // attribute.
        setTypes(getType());
        theFilter.setTypes(m_types);
        // Page status and fields are set on the filter only when present. Otherwise the filter
        // keeps its own values.
        if (getPageStatus() != null)
        {
            theFilter.setPageStatus(getPageStatus());
        }
        if (getFields() != null)
        {
            theFilter.setFields(getFieldsHash());
        }
        theFilter.setReferenceItemsOnly(m_referenceItemsOnly);

        IItem[] boundItems = null;
        int totalBindings;
        if (theParent instanceof IItem)
        {
            // For an item, the bound links are kept in m_links and converted to items. For a host,
            // m_links is cleared, so it never describes a previous parent.
            m_links = ((IItem) theParent).getBoundItems(getSortField(), getSortReversed(), getView(), theFilter, null);      
            totalBindings = ((IItem) theParent).getBoundItemsTotal(getView(), theFilter);
            boundItems = linksToItems(m_links); 
        }
        else // IHost
        {
             m_links = null;
             boundItems = ((IHost) theParent).getUnBoundItems(getSortField(), getSortReversed(), theFilter, null);    
             totalBindings = ((IHost) theParent).getUnBoundItemsTotal(theFilter);
        }
        // The count is stored in page scope and replaces any value left by an earlier bindings tag
        // on the page.
        pageContext.setAttribute("totalBindings", new Integer(totalBindings));

        return boundItems;
    }

    protected void readChildren() throws JspException
    {
        try
        {
            IEditable parentObject = null;
            // Any JspException from getParentItem leads to a host lookup instead. If that also
            // fails, the host lookup's exception is the one reported.
            try
            {
                parentObject = getParentItem();
            }
            catch (JspException ex)
            { // not an item, so try a host
                parentObject = getParentHost();
            }
            
            if (parentObject instanceof IItem)
            {
                setChildItems(getItems((IItem)parentObject));
            }
            else // parent is IHost
            {
                setChildItems(getItems((IHost)parentObject));
            }
            
        }
        catch (Exception ex)
        {
            // Every failure, including a JspException from the host lookup, is rewrapped under the
            // chained-exception message.
            throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
        }

    }//readChildren
    
    /**
     * Returns the host object found in the page context under the page context name.
     * 
     * @throws JspException if the name does not refer to a host object.  This name value is defined by
     * <code>setName(String)</code>.
     */
    protected IHost getParentHost() throws JspException
    {
        Object parentHost = pageContext.findAttribute(getPageContextName());
        if (parentHost instanceof IHost)
        {
            return (IHost)parentHost;
        }

        throw MaeUtils.createJspTagException(pageContext, "itemNotFound_name",
                getPageContextName());
    }//getParentHost
    
    public void setFields(String fields)
    {
        m_fields = fields;
    }
    public String getFields()
    {
        return m_fields;
    }
    public HashMap getFieldsHash()
    {
        // The fields attribute names a session-scoped ItemFilter whose field map is reused. A
        // missing attribute yields null.
        ItemFilter popupFilter = (ItemFilter) pageContext.getAttribute(getFields(), PageContext.SESSION_SCOPE);
        if (popupFilter != null)
        {
            return popupFilter.getFields();
        }
        else
        {
            return null;
        }
    }//getFieldsHash
    
    /**
     * Sets the referenceItemsOnly property of the Filter.  
     * 
     * @param bool if set to "true" (in any case), then referenceItemsOnly will be set to 'true'; 
     *         anything else will set it to 'false'
     * 
     */
    public void setReferenceItemsOnly(String bool)
    {
       // Comparison ignores case, and any value other than "true" gives false. The value must not
       // be null.
       m_referenceItemsOnly = (bool.toLowerCase().equals("true")) ? true : false;
    }
    public String getReferenceItemsOnly()
    {
        return (m_referenceItemsOnly) ? "true" : "false";
    }
    /**
     * Two passes first count the non-blank entries, then fill an array of exactly that size. For
     * example, " a, ,b," gives {"a","b"}: split drops the trailing empty string and the blank
     * entry is skipped. A null type leaves m_types null.
     */
    private void setTypes(String type)
    {
        m_types = null;
        if (type != null)
        {   
            String[] types = type.split(",");
            int count = 0;
            for (int i = 0; i < types.length; i++)
            {
                if (!types[i].trim().equals(""))
                {
                    count++;
                }
            }
            m_types = new String[count];
            count = 0;
            for (int i = 0; i < types.length; i++)
            {
                if (!types[i].trim().equals(""))
                {
                    m_types[count] = types[i].trim();
                    count++;
                }
            }
        }
    }
    
}//BindingsTag
