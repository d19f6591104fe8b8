package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Implements an MAE taglib tag.<p>
 * 
 * This tag supports the operation of action on items, in order to perform tasks that were previously done via UI
 * functionality. The item to act on is obtained from the page context by its name; the resulting item (if any) is
 * stored in the page context under the id.
 */
public class ActionItemTag extends MaeTagSupport
{
    /** The "sign off" action an item */
    public static final String ACTION_SIGN_OFF = "signOff";
    /** The "reject" action an item */
    public final static String ACTION_REJECT = "reject";
    /** The "revert" action an item */
    public static final String ACTION_REVERT = "revert";
    /** The "delete" action an item */
    public static final String ACTION_DELETE = "delete";
    
    /** The default scope which is <i>scope="page"</i> */
    private static final int DEFAULT_SCOPE = PageContext.PAGE_SCOPE;
    
    private String m_action;
    private String m_name;
    private String m_id;
    private int m_scope = DEFAULT_SCOPE;
    private Integer m_version;
    private String m_auditMessage;
    
    
    //------------------------------------------------------    
    // TAG ATTRIBUTE SETTER METHODS
    //------------------------------------------------------    

    /**
     * Sets the action to be taken on the specified item.
     * 
     * @param action the name of the action to be taken. Valid values are of the form represented by the
     * <code>ACTION_</code> constants provided.
     */
    public void setAction(String action)
    {
        m_action = action;
    }//setAction


    /**
     * Sets the name of the item to which the action will be applied.  It is expected to be an item object found in the
     * page context.
     */
    public void setName(String name)
    {
        m_name = name;
    }//setName


    /**
     * Sets the id under which the resulting item is stored in the page context, in the scope defined by the
     * <code>scope</code> setting. If the action yields no item, the attribute is removed instead.
     */
    public void setId(String id)
    {
        m_id = id;
    }//setId


    /**
     * Sets the scope that this item will be added to the page context.
     *
     * @param scope optional scope specification for the item. If not set, defaults to <i>scope="page"</i>. Valid
     * values are <i>page</i>, <i>request</i>, <i>session</i> (if available) and <i>application</i>.
     * 
     * @throws IllegalArgumentException if the requested scope was not a valid one.
     */
    public void setScope(String scope)
    {
        // A null scope falls back to page scope. An unrecognised name throws
        // IllegalArgumentException from sourceToApiScope.
        m_scope = (scope == null) ? DEFAULT_SCOPE : MaeUtils.sourceToApiScope(scope);
    }//setScope


    /**
     * Sets the version of the item which is required for reversing to a previous state of the item.
     */
    public void setVersion(int version)
    {
        // The value is boxed so that null can mean "not set". doStartTag only reverts when a
        // version was given.
        m_version = new Integer(version);
    }//setVersion


    /**
     * Sets the comments, typically to be added to the audit log.
     */
    public void setAuditMessage(String auditMessage)
    {
        m_auditMessage = auditMessage;
    }//setAuditMessage
    

    //------------------------------------------------------    
    // CUSTOM TAG METHODS
    //------------------------------------------------------    

    /**
     * Performs the requested action on the defined item.
     * 
     * @throws JspException if an error occurs during start of tag
     * @return the value <i>SKIP_BODY</i> indicating to the JSP container that this tag does not have a body
     */
    public int doStartTag() throws JspException
    {
        IItem newItem = null;
        
        try
        {
            // The named page attribute must be an IItem; otherwise the "itemNotFound_name" message
            // is raised.
            IItem origItem = (IItem) MaeUtils.findAttribute(pageContext, m_name, IItem.class, "itemNotFound_name");

			// Only signOff and reject yield a resulting item that can be stored under the id.
			// Revert, delete and an unrecognised action leave newItem null.
			if (ACTION_SIGN_OFF.equals(m_action))
            {
            	newItem = origItem.signOff(m_auditMessage);
            }
            else if (ACTION_REJECT.equals(m_action))
            {
            	newItem = origItem.reject(m_auditMessage);
            }
            else if (ACTION_REVERT.equals(m_action))
            {
                // Revert without a version does nothing here. ActionItemTEI already rejects that
                // combination when the page is translated.
                if (m_version != null)
                {
                    origItem.revert(m_version, m_auditMessage);
                }
                newItem = null;
            }
            else if (ACTION_DELETE.equals(m_action))
            {
                origItem.delete(true);
                newItem = null;
            }

            // With an id, a null result removes any attribute of that name in the chosen scope.
            // This means the page never sees an item left by an earlier action.
            if (m_id != null)
            {
                if (newItem == null)
                {
                    pageContext.removeAttribute(m_id, m_scope);
                }
                else
                {
                    pageContext.setAttribute(m_id, newItem, m_scope);
                }
            }			

            return SKIP_BODY;
        }
        catch(ResourceException ex)
        {
            throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
        }
        catch(LockException ex)
        {
            throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
        }
        catch(AuthorizationException ex)
        {
            throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
        }
        
    }//doStartTag


    /**
     * Always returns the value <i>EVAL_PAGE</i> to the JSP container in order to indicate to continue with the page.
     * Resets members to their initial values to allow re-use of this tag.
     *
     * @return the value <i>EVAL_PAGE</i> to indicate that the rest of the page is to continue to be processed
     * @throws JspException if an error occurs during end of tag
     */
    public int doEndTag() throws JspException
    {
        // Resets after every use so a reused instance starts from its defaults.
        clearDown();
        return EVAL_PAGE;
    }//doEndTag


    public void clearDown()
    {
        super.clearDown();
        m_action = null;
        m_name = null;
        m_id = null;
        // Scope returns to page scope, matching the field's initial value, not to zero.
        m_scope = DEFAULT_SCOPE;
        m_version = null;
        m_auditMessage = null;
    }//clearDown

}
