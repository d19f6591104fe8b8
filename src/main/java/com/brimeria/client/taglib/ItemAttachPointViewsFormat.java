/*
 * Defines the placeholders a pattern may use when rendering a view for ItemAttachPointViewsTag;
 * each is an IGetObjectProperty that pairs a name with a getter applied to the object being
 * formatted. viewName and viewValue read the ViewData itself. option, viewListStart, viewListEnd
 * and select instead consult the owning tag, and emit configured fragments only when the attach
 * point allows a view choice or, for select, when the object is the attach point's current view.
 * option formats its fragment with these same placeholders, while viewListStart formats its
 * fragment through the enclosing branches tag.
 */
package com.brimeria.client.taglib;

import com.brimeria.datatypes.ViewData;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

public class ItemAttachPointViewsFormat extends MsFormat
{

    /**
     * The owning tag is queried during formatting for the view-choice flag, the fragments and the
     * attach point, so it must already have run init.
     */
    private ItemAttachPointViewsTag m_tag;

    public ItemAttachPointViewsFormat(String thePattern, ItemAttachPointViewsTag tag)
    {
        super(thePattern);
        m_tag = tag;
       
    }
    
    public IGetObjectProperty[] getPlaceHolderDefinition()
    {
        IGetObjectProperty prop_name = new IGetObjectProperty()
        {
            public String getName()
            {
                return "viewName";
            }
            public Object get(Object obj) throws ResourceException,AuthorizationException
            {
                // The formatted object is expected to be ViewData; any other type raises
                // ClassCastException.
                ViewData viewdata = (ViewData) obj;
                return viewdata.getName();
            }
        };
        IGetObjectProperty prop_value = new IGetObjectProperty()
        {
        	public String getName()
        	{
        		return "viewValue";
        	}
        	public Object get(Object obj)throws ResourceException,AuthorizationException
            {
            	ViewData viewdata = (ViewData)obj;             	
            	// This is the key's toString text, which the tag also publishes as the viewValue
            	// page variable.
            	return viewdata.getKey().toString();
            }
        };
        
        IGetObjectProperty prop_option = new IGetObjectProperty()
        {
            public String getName()
            {
                return "option";
            }
            public Object get(Object obj) throws ResourceException,AuthorizationException,JspException
            {
               // Without a view choice the fragment is suppressed, so a pattern can include
               // {option} unconditionally.
               if(m_tag.isViewChoice() ) 
               {
               	// The fragment is itself a pattern, formatted against the same view so it can
               	// embed that view's placeholders.
               	return m_tag.formatPlaceholder(m_tag.getPart("option"), obj);
               }
               	return "";
            }
        };
        
        IGetObjectProperty prop_viewliststart = new IGetObjectProperty()
        {
            public String getName()
            {
                return "viewListStart";
            }
            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException
            {
            	if(m_tag.isViewChoice())
            	{
                    String str = m_tag.getPart("liststart");
                    // This fragment is formatted by the branches tag against its current attach
                    // point rather than against this view.
                    return m_tag.formatParentPlaceholder(str,obj);
            	}
                return "";    
            }
        };

        IGetObjectProperty prop_viewlistend = new IGetObjectProperty()
        {
            public String getName()
            {
                return "viewListEnd";
            }
            public Object get(Object obj) throws ResourceException, AuthorizationException
            {
            	if(m_tag.isViewChoice())
            	{
            		// The list end is returned raw, with no placeholder substitution.
            		return m_tag.getPart("listend");
            	}
                return "";
            }
        };
        
        IGetObjectProperty prop_select = new IGetObjectProperty()
        {
            public String getName()
            {
                return "select";
            }
            public Object get(Object obj) throws ResourceException, AuthorizationException
            {
                IPossibleAttachPoint ap = m_tag.getPotentialAttachPoint();
                // Only the view equal to the attach point's current view gets the fragment; with
                // three views listed, just the matching one is marked.
                if (ap.getView().equals(obj))
                {
                    return m_tag.getPart("selected");
                }
                return "";
            }
        };        
        IGetObjectProperty[] m_Gets = {prop_name, prop_value, prop_option, prop_viewliststart, 
        	prop_viewlistend, prop_select};
        return m_Gets;
    }



}
