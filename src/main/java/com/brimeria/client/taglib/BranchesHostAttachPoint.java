package com.brimeria.client.taglib;

import com.brimeria.client.IHost;

import java.io.Serializable;

/**
 * This class is a part of the <code>hostChooser</code> tag operation in that it is used to specify the 'branches'
 * editing mode only.  It is used in its place as an implementation of the <code>IHostAttachPoint</code> interface.
 */
class BranchesHostAttachPoint implements IHostAttachPoint, Serializable
{
    /**
     * A branches entry can never be root, so getRootValue returns this fixed text instead of a
     * root value.
     */
    private final static String HTML_ERROR_MARKER = "false\" disabled><b>Error! Cannot set branches as root</b><div \"";

    private boolean m_selected;
    private String m_branchChooserLabel;
    
    
    BranchesHostAttachPoint(boolean selected, String branchChooserLabel)
    {
        m_selected = selected;
        m_branchChooserLabel = branchChooserLabel;
        
    }//constructor


    /**
     * Always true, because this entry stands for the branches mode and not a real host. For the
     * same reason getHost returns null.
     */
    public boolean isBranchesSelector()
    {
        return true;
    }//isBranchesSelector


    public IHost getHost()
    {
        return null;
    }//getHost
    
    
    public boolean isSelected()
    {
        return m_selected;
    }//isSelected


    public String getName()
    {
        return m_branchChooserLabel;
    }//getName
        
    
    public boolean isRoot()
    {
        return false;
    }//isRoot

    
    public String getViewName()
    {
        return "";
    }//getViewName
    
    
    public String getSelectValue()
    {
        // This fixed value identifies the branches choice among the host chooser's entries.
        return "branches";
    }//getSelectValue
    
    public String getRootValue()
    {
        return HTML_ERROR_MARKER;
    }//getRootValue

}//BranchesHostAttachPoint
