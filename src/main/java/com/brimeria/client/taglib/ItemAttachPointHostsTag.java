/*
 * Walks the host attach points supplied by the enclosing ItemAttachPointsTag, either repeating the
 * JSP body once per host or, with body="default", writing configured markup for all hosts at once.
 * doStartTag runs init to find that ancestor and load the envelope and default-body patterns.
 * Before each body pass, advanceIterator and setScriptingVariables publish one host's values into
 * the page context, and doAfterBody advances until no hosts remain. doEndTag writes the closing
 * envelope and calls clearDown. When the ancestor reports an error redirect, each host is wrapped
 * in ErrorAttachPoint, so its root and selected flags and its message come from a matching entry
 * in the ancestor's error list.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IHost;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.jsp.JspException;

public class ItemAttachPointHostsTag extends DefaultTagConfig
{

    /**
     * These three fixed values are published as selectKey, rootKey and isRootKey; ErrorAttachPoint
     * builds its error-list keys from the same "apHost" text.
     */
    final static String SELECT_KEY = "apHost";

    final static String ROOT_KEY = "apRoot";

    final static String ISROOT_KEY = "apIsRoot";

    final static String TAGNAME = "itemAttachPointHosts";

    /**
     * Set by init from the nearest enclosing ItemAttachPointsTag and null before that, so
     * getHelpMessage, getVerbId and getGlobalErrorMessage require init to have run.
     */
    private ItemAttachPointsTag m_apTag;
    /**
     * Each init creates a fresh iterator over the ancestor's host list; m_currentAp is the element
     * most recently taken from it.
     */
    private Iterator m_hostIterator;
    private IHostAttachPoint m_currentAp;

    /**
     * advanceIterator rewrites the flag for every host, but the message is kept when a later host
     * has none, so readers check the flag first, as getCurrentErrorMessage and
     * setScriptingVariables do.
     */
    private boolean m_apHasErrors;
    private String m_apErrorMessage;

    private boolean m_useDefaultBody = false;
    private boolean m_useEnvelope = false;
    private String m_defaultBody;
    private String m_configBeforeBody;
    private String m_configAfterBody;
    /**
     * Only doStartTag sets this to false, which lets buildMarkup tell a direct call outside a page
     * from a tag call and always add the envelope in the former case.
     */
    private boolean m_notInJsp = true;

    public ItemAttachPointHostsTag()
    {
        super();
    }

    /**
     * The container may reuse tag instances, so attribute flags and error state are reset here;
     * the ancestor, iterator and patterns are not reset but are rebuilt by the next init.
     */
    public void clearDown()
    {
        super.clearDown();
        m_useDefaultBody = false;
        m_useEnvelope = false;
        m_notInJsp = true;
        m_apHasErrors = false;
        m_apErrorMessage = null;
    }

    public int doStartTag() throws JspException
    {
        m_notInJsp = false;
        // A missing or empty id is tolerated only with the default body, because body passes
        // publish the current host under the id's name.
        if (getId() == null || getId().length() == 0)
        {
            if (!m_useDefaultBody)
            {
                throw MaeUtils.createJspTagException(pageContext, "idNotFound_tagname", TAGNAME);
            }
        }
        // buildMarkup performs its own init and renders every host into one string, so the JSP
        // body is never evaluated.
        if (m_useDefaultBody)
        {
            write(buildMarkup());
            return SKIP_BODY;
        }

        init();
        if (m_useEnvelope)
        {
            ItemAttachPointHostsFormat startEnvelopeFormat =
                new ItemAttachPointHostsFormat(m_configBeforeBody, this);
            // The opening envelope is formatted against ItemAttachPointsTag.DUMMY_OBJECT because
            // no host is current yet.
            write(startEnvelopeFormat.format(ItemAttachPointsTag.DUMMY_OBJECT, null).toString());
        }

        // With no hosts the body is skipped, but doEndTag still writes the closing envelope.
        if (m_hostIterator.hasNext())
        {
            advanceIterator();

            setScriptingVariables();

            return EVAL_BODY_AGAIN;
        }
        return SKIP_BODY;
    }

    private void advanceIterator() throws JspException 
    {
    	// The wrapper's constructor looks up and consumes this host's entry in the ancestor's
    	// error list.
    	if(m_apTag.isErrorRedirect()){
    		m_currentAp = new ErrorAttachPoint((IHostAttachPoint) m_hostIterator.next());
    		String errorMessage = ((ErrorAttachPoint)m_currentAp).getErrorMessage();
    		// A host with no matching entry gets a null message and counts as error-free.
    		if(errorMessage == null)
    		{
    			m_apHasErrors = false;
    		}
    		else
    		{
    			m_apHasErrors = true;
    			m_apErrorMessage = errorMessage;
    		}
    	}
    	else{
    		m_apHasErrors = false;
    		m_currentAp = (IHostAttachPoint) m_hostIterator.next();
    	}
    }
    
    IHostAttachPoint getAttachPoint()
    {
        return m_currentAp;
    }

    String getCurrentErrorMessage() {
    	if(m_apHasErrors) return m_apErrorMessage;
    	return null;
    }
    
    boolean currentHasErrors() 
    {
    	return m_apHasErrors; 
    }
    
    String getGlobalErrorMessage()
    {
    	return m_apTag.getHostGlobalError();
    }

    /**
     * Throws a tag exception naming itemAttachPoints when there is no such ancestor; otherwise it
     * restarts iteration from the head of the host list and reloads the patterns.
     */
    private void init() throws JspException 
    {
        ItemAttachPointsTag ancestor =
            (ItemAttachPointsTag) findAncestorWithClass(this, ItemAttachPointsTag.class);
        if (ancestor == null)
        {
            throw MaeUtils.createJspTagException(
                pageContext,
                "noParentFound_parent",
                "itemAttachPoints");
        }
        m_apTag = ancestor;

        m_hostIterator = m_apTag.getHostList().iterator();

        // verb id 2 means display only
        setDisplayOnly(getVerbId() == ITagMediator.DISPLAY);
        m_configBeforeBody = getStartEnvelope(TAGNAME);

        m_configAfterBody = getEndEnvelope(TAGNAME);

        try
        {
            // An IOException while loading the default body is rethrown as a JspException.
            m_defaultBody = getDefaultBodyForTag(TAGNAME);
        }
        catch (IOException ioe)
        {
            throw MaeUtils.asJspTagException(pageContext, ioe, "ioException_excMsg");
        }
    }

    /**
     * The key attributes always carry the fixed constants, while the values come from m_currentAp;
     * errorMessage is an empty string, not null, when the host has no error.
     */
    private void setScriptingVariables() throws JspException
    {
        try
        {
            // getId() is non-empty here, because doStartTag reaches iteration only when an id is
            // set.
            pageContext.setAttribute(getId(), m_currentAp);

            pageContext.setAttribute("selectKey", SELECT_KEY);
            pageContext.setAttribute("selectValue", m_currentAp.getSelectValue());

            pageContext.setAttribute("rootKey", ROOT_KEY);
            pageContext.setAttribute("rootValue", m_currentAp.getRootValue());

            pageContext.setAttribute("isRootKey", ISROOT_KEY);
            pageContext.setAttribute("isRootValue", m_currentAp.isRoot()
            		? Boolean.TRUE : Boolean.FALSE);
            
            pageContext.setAttribute("hasErrors", m_apHasErrors ? Boolean.TRUE:Boolean.FALSE);
            pageContext.setAttribute("errorMessage", m_apHasErrors ? m_apErrorMessage:"");
        }
        catch (Exception exc)
        {
            // Any failure from the host getters, including ResourceException and
            // AuthorizationException, is rethrown as a JspException.
            throw MaeUtils.asJspTagException(pageContext, exc, "unableToGetItemKeyError_ExMsg");
        }
    }

    /**
     *
     * @see javax.servlet.jsp.tagext.BodyTag#doAfterBody()
     */
    public int doAfterBody() throws JspException
    {
        // Each later pass moves to the next host; once the hosts are exhausted,
        // writeOutBodyContent runs a single time and the loop ends.
        if (m_hostIterator.hasNext())
        {
        	advanceIterator();
            setScriptingVariables();
            return EVAL_BODY_AGAIN;
        }

        writeOutBodyContent();

        return SKIP_BODY;
    }
    /**
     *
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag() throws JspException
    {
        try
        {
            super.doEndTag();
            // The closing envelope is written as raw text; in default-body mode buildMarkup
            // already handled it.
            if (m_useEnvelope && !m_useDefaultBody)
            {
                write(m_configAfterBody);
            }
        }
        finally
        {
            // clearDown runs even when writing fails, so a reused instance keeps none of this
            // use's flags.
            clearDown();
        }
        return EVAL_PAGE;
    }

    /**
     * With two hosts and an envelope, the output is the formatted opening envelope, host1 and a
     * newline, host2 and a newline, then the raw closing envelope; the envelope parts appear only
     * outside a page or with envelope="default".
     */
    public String buildMarkup() throws JspException
    {
        init();
        StringBuffer html = new StringBuffer();
        if (m_notInJsp || m_useEnvelope)
        {
            ItemAttachPointHostsFormat startEnvelopeFormat =
                new ItemAttachPointHostsFormat(m_configBeforeBody, this);
            startEnvelopeFormat.format(ItemAttachPointsTag.DUMMY_OBJECT, html);
        }
        ItemAttachPointHostsFormat format =
            new ItemAttachPointHostsFormat(m_defaultBody, this);
        
            while (m_hostIterator.hasNext())
            {
            	advanceIterator();
                format.format(m_currentAp, html);
                html.append('\n');
            }
	        
        if (m_notInJsp || m_useEnvelope)
        {
			html.append(m_configAfterBody);
        }
        return html.toString();
    }

    public String formatPlaceholder(String str, Object hostAp) throws JspException
    {
		ItemAttachPointHostsFormat format = new ItemAttachPointHostsFormat (str, this);
		StringBuffer sb= new StringBuffer();
		format.format(hostAp, sb);
		return sb.toString();    	
    }

    
    public void setBody(String body)
    {
        // Any other value, including null, turns the default body off.
        m_useDefaultBody = "default".equalsIgnoreCase(body);
    }

    public void setEnvelope(String envelope)
    {
        m_useEnvelope = "default".equalsIgnoreCase(envelope);
    }

    String getPart(String part)
    {
        // The fragment is looked up under the key "itemAttachPointHosts.<part>".
        return getDefaultBody(TAGNAME + "." + part);
    }

    String getHelpMessage()
    {
        return m_apTag.getHelpMessage();
    }

    int getVerbId()
    {
        return m_apTag.getVerbId();
    }
    
	/**
	 * In error-redirect mode, name, host, view and the select and root values delegate to the
	 * wrapped host, but isSelected and isRoot read bits of a status number taken from the error
	 * entry. As an inner class it reads the outer m_apTag, so it must be built after init.
	 */
	private class ErrorAttachPoint implements IHostAttachPoint 
	{
		private IHostAttachPoint m_realAp;
		private int m_status=0;
		private String m_errMsg;
		
		ErrorAttachPoint(IHostAttachPoint realAttachPoint) throws JspException  
		{
			try
			{
				m_realAp = realAttachPoint;
				// Keys take the form "apHost-branches" for the branches selector and "apHost-"
				// followed by the host key otherwise.
				String key = "apHost" + "-"+
					(m_realAp.isBranchesSelector() ? 
							"branches" :
							m_realAp.getHost().getKey().toString());
						
				ItemDataValidationException idve = (ItemDataValidationException) m_apTag.getErrorList().get(key);
				
				if(idve != null){
					
					// the old value carries the status flags
					String statusStr = idve.getOldValue(); 
					// Without an old value the status stays 0, so both flags read false; a
					// non-numeric value fails parsing and is rethrown as a JspException.
					if(statusStr != null) 
					{
						m_status = Integer.parseInt(statusStr); 
					}
					
					m_errMsg = idve.getUserMessage();
					// The entry is removed once read, so a later wrapper for the same key finds no
					// error.
					m_apTag.getErrorList().remove(key);
				}
			}
			catch (Exception exc)
			{
				throw MaeUtils.asJspTagException(pageContext, exc, "unableToGetItemKeyError_ExMsg");
			}
		}
		
		String getErrorMessage() {
			return m_errMsg;
		}
		public boolean isSelected() throws ResourceException, AuthorizationException {
			// The host counts as selected whenever the AP_SELECTED bit is set, whatever the other
			// bits hold.
			return (this.m_status & ItemAttachPointsTag.AP_SELECTED) != 0;
		}
		public boolean isRoot() throws ResourceException, AuthorizationException {
			return (this.m_status & ItemAttachPointsTag.AP_ROOT) != 0;
		}

		public String getViewName() throws ResourceException,
				AuthorizationException {
			return this.m_realAp.getViewName();
		}
		public IHost getHost() throws ResourceException, AuthorizationException {
			return this.m_realAp.getHost();
		}
		public String getName() throws ResourceException, AuthorizationException {
			return this.m_realAp.getName();
		}
		public boolean isBranchesSelector() {
			return this.m_realAp.isBranchesSelector();
		}
		public String getSelectValue() throws AuthorizationException, ResourceException {
			return this.m_realAp.getSelectValue();
		}
		public String getRootValue() throws AuthorizationException, ResourceException {
			return this.m_realAp.getRootValue();
		}
	}

}
