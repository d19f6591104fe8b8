package com.brimeria.client.taglib;

import com.brimeria.client.IHost;
import com.brimeria.datatypes.ViewData;
import com.brimeria.general.Assert;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.Serializable;

/** A class to represent a host attach point, pairing a host with a view.
 * 
 * 
 */
class HostAttachPoint implements IHostAttachPoint, Serializable
{
    /** The host concerned. */
    private IHost m_host;
    /** The view concerned. */
    private ViewData m_view;
    /** Whether it is the selected attach point. */
    private boolean m_selected;
    /** Whether its the root... */
    private boolean m_root;

    /**
     * Create a new HostAttachPoint
     * 
     * @param host
     *            the concerned Host
     * @param view
     *            the concerned view
     * @param selected
     *            whether is is the selected HAP - determines the value of
     *            {@link #isSelected}
     * @param root
     *            {@code true} if the item represents the root
     */
    HostAttachPoint(final IHost host, final ViewData view,
            final boolean selected, boolean root)
    {
        // Both must be non-null, because getName, getViewName and getSelectValue use them without
        // checks.
        Assert.argNotNull(host, "null host");
        Assert.argNotNull(view, "null view");

        m_host = host;
        m_view = view;
        m_selected = selected;
        m_root = root;
    }

    /**
     * Always false, because this class never stands for the branches selector entry.
     */
    public boolean isBranchesSelector()
    {
        return false;
    }

    /**
     * Return the host that this object represents.
     * 
     * @return the IHost for the Host
     */
    public IHost getHost()
    {
        return m_host;
    }

    /**
     * Return true if this is the selected attach point
     * 
     * @return true or false
     */
    public boolean isSelected()
    {
        return m_selected;
    }

    /**
     * Return the host name for display
     * 
     * @return a String representing the host
     */
    public String getName() throws AuthorizationException, ResourceException
    {
        return m_host.getName();
    }

    /**
     * Return true if the object represents the root attach point
     * 
     * @return true or false
     */
    public boolean isRoot()
    {
        return m_root;
    }

    /**
     * Return the view name for display
     * 
     * @return a String representing the view
     */
    public String getViewName() throws AuthorizationException, ResourceException
    {
        return m_view.getName();
    }

    /**
     * Return the value of the object for an unscoped branches-selection selectlist.
     * 
     * @return a String representing the value
     */
    public String getSelectValue() throws AuthorizationException, ResourceException
    {
        // The value is the host key as a string, so it identifies the host but not the view.
        return m_host.getKey().toString();
    }

    /**
     * Return the value of the object for a branches-selection selectlist, as
     * displayed at the root.
     * 
     * @return a String representing the value
     */
    public String getRootValue() throws AuthorizationException, ResourceException
    {
        // At the root the value is the same as in the unscoped list.
        return getSelectValue();
    }
}
