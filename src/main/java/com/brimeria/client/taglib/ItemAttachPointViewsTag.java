/*
 * Loops a JSP body over the views available to the attach point of the enclosing
 * ItemAttachPointBranchesTag or, with body="default", writes configured markup for all of them at
 * once. init finds that ancestor and picks the views: only the attach point's own view when the
 * verb is display or the view cannot be chosen, otherwise every view of the item's site.
 * doStartTag publishes the first view, doAfterBody steps m_viewindex through the rest, and
 * doEndTag writes the closing envelope and resets the flags. While rendering,
 * ItemAttachPointViewsFormat calls back into isViewChoice, getPart, formatParentPlaceholder and
 * getPotentialAttachPoint.
 */
package com.brimeria.client.taglib;

import com.brimeria.datatypes.ViewData;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;

import javax.servlet.jsp.JspException;

public class ItemAttachPointViewsTag extends DefaultTagConfig
{

    /**
     * The nearest enclosing branches tag, set by init, supplies the attach point, the verb and the
     * route to the site's views.
     */
    private ItemAttachPointBranchesTag m_branchesTag;

    // functional configuration parameters
    private boolean m_useEnvelope;
    private boolean m_useDefaultBody;
    private String m_configBeforeBody;
    private String m_configAfterBody;
    private String m_defaultBody;
    private boolean m_notInJsp = true;

    /**
     * init chooses these views; m_viewindex is the index of the next view doAfterBody will
     * publish.
     */
    private ViewData[] m_views;
    private int m_viewindex;
    /**
     * Cached from the attach point by init; the format uses it to gate the option and list
     * placeholders.
     */
    private boolean m_viewChoice;
    
    final String TAGNAME = "itemAttachPointViews"; 
    
    public ItemAttachPointViewsTag()
    {
        super();
    }

    /**
     * m_views, m_viewindex and m_viewChoice are left as they are, because init overwrites them on
     * the next use.
     */
    public void clearDown()
    {
        super.clearDown();
        m_useDefaultBody = false;
        m_useEnvelope = false;
        m_notInJsp = true;
    }

    public boolean isViewChoice()
    {
        return m_viewChoice;
    }
    
    public void setEnvelope(String envelope)
    {
        m_useEnvelope = "default".equalsIgnoreCase(envelope);
    }

    public boolean useDefaultBody()
    {
        return m_useDefaultBody;
    }

    public void setBody(String body)
    {
        m_useDefaultBody = "default".equalsIgnoreCase(body);
    }
    
    /**
     * Exceptions inside the try come back as an error string in place of markup, while failures in
     * init and readProperties propagate because they run before it; both envelope patterns are
     * formatted against the first view.
     */
    public String buildMarkup() throws JspException
    {
    	init();
        StringBuffer html = new StringBuffer("");
        int x;
        ItemAttachPointViewsFormat format = null;
        readProperties();
        try
        {
        	// This guards against the site returning no view array.
        	if(m_views == null)
        	{
        		return "Error:No views!";
        	}
            if (m_notInJsp || m_useEnvelope)
            {
                format = new ItemAttachPointViewsFormat (m_configBeforeBody, this);
                    // An empty array makes this index fail, and the catch turns that into the
                    // error string.
                    format.format(m_views[0], html);
            }
            format = new ItemAttachPointViewsFormat (m_defaultBody, this);
            for (x = 0; x < m_views.length; x++)
            {
                format.format(m_views[x], html);
            }
            
            if (m_notInJsp || m_useEnvelope)
            {
                format = new ItemAttachPointViewsFormat (m_configAfterBody, this);
                format.format(m_views[0], html);
            }
        }
        catch (Exception e)
        {
            return "Error producing HTML:" + e.getMessage();
        }
        return html.toString();
    }

    public int doStartTag() throws JspException
    {
        m_notInJsp = false;
        // buildMarkup does its own init and readProperties, so the body is never evaluated.
        if (m_useDefaultBody)
        {
            write(buildMarkup());
            return SKIP_BODY;
        }
        
        readProperties();
        
        init();
        //
        // print out envelope start tag
        //
        if (m_useEnvelope)
        {
            ItemAttachPointViewsFormat format = new ItemAttachPointViewsFormat (m_configBeforeBody, this);
            write(format.format(ItemAttachPointsTag.DUMMY_OBJECT, null).toString());
        }

        // Index 0 is consumed before the first body pass and doAfterBody resumes at 1; the body
        // always runs at least once, which assumes m_views holds a view.
        m_viewindex = 0;
        setScriptingVariables(m_views[m_viewindex]);
        m_viewindex++;
        return EVAL_BODY_AGAIN;
    }

    public void readProperties() throws JspException
    {	
        m_configBeforeBody = getStartEnvelope(TAGNAME);
        m_configAfterBody = getEndEnvelope(TAGNAME);

        try
        {
            m_defaultBody = getDefaultBodyForTag(TAGNAME);
        }
        catch (IOException ioe)
        {
            throw MaeUtils.asJspTagException(pageContext, ioe, "ioException_excMsg");
        }
    }

    public int doAfterBody() throws JspException
    {
        // With three views the body runs for indexes 0, 1 and 2, then the check fails at 3 and the
        // body content is written out.
        if (m_viewindex < m_views.length)
        {
            ViewData view = m_views[m_viewindex];
            setScriptingVariables(view);
            m_viewindex++;
            return EVAL_BODY_AGAIN;
        }

        writeOutBodyContent();

        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        try
        {
            super.doEndTag();
            // The closing envelope is formatted as a pattern against DUMMY_OBJECT, not written
            // raw.
            if (m_useEnvelope && (!m_useDefaultBody))
            {
                ItemAttachPointViewsFormat format = new ItemAttachPointViewsFormat (m_configAfterBody, this);
                write(format.format(ItemAttachPointsTag.DUMMY_OBJECT, null).toString());
            }

        }
        finally
        {
            clearDown();
        }

        return EVAL_PAGE;
    }

    /**
     * viewValue is produced by formatting the {viewValue} placeholder, so it matches what the
     * markup shows for the same view.
     */
    private void setScriptingVariables(ViewData view) throws JspException
    {
        pageContext.setAttribute("view", view);
        pageContext.setAttribute("viewValue",
            formatPlaceholder("{viewValue}",view));
    }

    public String formatPlaceholder(String str, Object view) throws JspException
    {
        ItemAttachPointViewsFormat format = new ItemAttachPointViewsFormat (str, this);
        StringBuffer sb = new StringBuffer();
        format.format(view, sb);
        return sb.toString();
    }

    public String formatParentPlaceholder(String str, Object view) throws JspException
    {
        // The pattern is resolved with the branches tag's placeholders against that tag's current
        // attach point.
        return m_branchesTag.formatPlaceholder(str,m_branchesTag.getAttachPoint());
    }

    IPossibleAttachPoint getPotentialAttachPoint()
    {
    	 return m_branchesTag.getAttachPoint();
    }
    
    public String getPart(String part)
    {
    	// Delegates to the inherited two-argument lookup, keyed by this tag's name.
    	String res = getPart(TAGNAME, part);
    	return(res);
    }

    /**
     * Throws when there is no branches ancestor; API access failures become JspExceptions with the
     * errorAccessingAPI message.
     */
    private void init() throws JspException
    {
        try
        {
            ItemAttachPointBranchesTag ancestor =
                (ItemAttachPointBranchesTag) findAncestorWithClass(this, ItemAttachPointBranchesTag.class);
            if (ancestor == null)
            {
                throw MaeUtils.createJspTagException(
                    pageContext,
                    "noParentFound_parent",
                    "itemAttachPointBranches");
            }
			m_branchesTag = ancestor;

            // verb id 2 means display only
            boolean display = m_branchesTag.getVerbId() == ITagMediator.DISPLAY;

            setDisplayOnly(display);

            IPossibleAttachPoint ap = m_branchesTag.getAttachPoint();

    		m_viewChoice = ap.isViewSelectable();

	        // Display mode or a fixed view both reduce the list to the current view; in display
	        // mode with four site views the array still has one element.
	        if (display || !m_viewChoice)
	        {
	            m_views = new ViewData[1];
	            m_views[0] = ap.getView();
	        }
	        else
	        {
	        	m_views = m_branchesTag.getParentTag().getItem().getSite().getViews();
	        }
        
        } 
        catch (AuthorizationException ae)
        {
            throw MaeUtils.asJspTagException(pageContext, ae, "errorAccessingAPI_excMsg");
        }
        catch (ResourceException re)
        {
        	throw MaeUtils.asJspTagException(pageContext, re, "errorAccessingAPI_excMsg");
        }
    }
}
