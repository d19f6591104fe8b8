package com.brimeria.client.taglib;

import com.brimeria.client.IItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * A class to iterate over a list of objects of the same class.
 * Sub-classes provide the objects to iterate over by implementing the
 * abstract methods.
 * 
 */

// Fundamental things this needs to provide -
// Allow the children to be read in, thereby giving the count 
// Call doDefault for each child using m_index indicating the current index 

public abstract class ItemIteratorTagSupport extends MaeBodyTagSupport 
{
    /**
     * Suffix for the link variable name. For example, id "item" gives "itemLink".
     */
    private final static String LINK_ID = "Link";
    private final static String BODY_DEFAULT = "default";
    /**
     * Maps sort keys accepted by the tag to field values. Every entry maps to itself except
     * "status".
     */
    private final static Map SORT_VALUES = new HashMap(89);
    // ItemIteratorTag name attribute
    private String m_name = null;
    // This is the current index of objects processed
    protected int m_index;

    static {
        // The list of sort values allowed
        SORT_VALUES.put("auditdesc","auditdesc");
        SORT_VALUES.put("authorid","authorid");
        SORT_VALUES.put("authorname","authorname");
        SORT_VALUES.put("cachetime","cachetime");
        SORT_VALUES.put("charset","charset");
        SORT_VALUES.put("collectionid","collectionid");
        SORT_VALUES.put("comment","comment");
        SORT_VALUES.put("cureditable","cureditable");
        SORT_VALUES.put("curviewable","curviewable");
        SORT_VALUES.put("deleted","deleted");
        SORT_VALUES.put("hostid","hostid");
        SORT_VALUES.put("itemid","itemid");
        SORT_VALUES.put("itemtypeid","itemtypeid");
        SORT_VALUES.put("itemtypename","itemtypename");
        SORT_VALUES.put("itemtypestatusid","itemtypestatusid");
        SORT_VALUES.put("linktypeid","linktypeid");
        SORT_VALUES.put("mediatype","mediatype");
        SORT_VALUES.put("name","name");
        SORT_VALUES.put("ordering","ordering");
        SORT_VALUES.put("origitemid","origitemid");
        SORT_VALUES.put("path","path");
        SORT_VALUES.put("publiccachetime","publiccachetime");
        SORT_VALUES.put("revision","revision");
        SORT_VALUES.put("sendmail","sendmail");
        SORT_VALUES.put("signoffdate","signoffdate");
        SORT_VALUES.put("simplename","simplename");
        SORT_VALUES.put("siteid","siteid");
        // The only entry whose value differs from its key.
        SORT_VALUES.put("status","statusname");
        SORT_VALUES.put("statusid","statusid");
        SORT_VALUES.put("threadable","threadable");
        SORT_VALUES.put("trackable","trackable");
        SORT_VALUES.put("updatedate","updatedate");
        SORT_VALUES.put("version","version");
        SORT_VALUES.put("viewid","viewid");
    }
    // The id for the ItemIteratorTag
    private String m_id = null;
    // The link id for the ItemIteratorTag
    private String m_linkObjID = null;
    // The body for the ItemIteratorTag
    protected String m_body = null;

    /**
     * Method setName.  This sets the name attribute
     * for this tag.  Name denotes the name of the
     * page context variable in which the parent object
     * is nested.
     * @param name The name of the parent object
     */
    public void setName( String name ) {
        m_name = name;
    }

    /**
     * Method setId. Sets the id attribute
     * for this tag - this is the key value for
     * the object
     * @param id The id to associate with page context
     */
    public void setId( String id ) {
        m_id = id;
        // The link variable name is derived each time id is set.
        m_linkObjID = m_id + LINK_ID;
    }

    /**
     * This sets the "body" attribute of the
     * tag.  Body tells us whether to use
     * the default body behaviour.
     *
     * However, if "body" set to default,
     * we simply ignore any body content that gets
     * returned from this tag.  Instead we write
     * out the default HTML.
     *
     * @param body either "default", or empty/null.
     */
    public void setBody(String body) {
        m_body = body;
    }

    //  ------------- PROTECTED METHODS -------------------------------------

    /**
     * Method getIndex.
     * Returns the current index - this is designed
     * to be called by a child tag
     * @return int - the index parameter.
     */
    protected int getIndex() {
        return m_index;
    }

    /**
     * Method getPageContextName.
     * Returns the name of object in the page context.
     * @return String - the name as specified in attributes
     * of this tag
     */
    protected String getPageContextName() {
        return m_name;
    }

    /**
     * Method getParentItem.
     * Returns the item found in the page context under the name attribute
     * @return IItem - the parent object
     */
    protected IItem getParentItem() throws JspException {
        // findAttribute searches the page, request, session and application scopes in that order.
        // A missing or non-IItem value raises itemNotFound_name.
        Object parentItem = pageContext.findAttribute(m_name);
        if (parentItem instanceof IItem)
            return (IItem)parentItem;
        else
            // Throw an exception
            throw MaeUtils.createJspTagException(pageContext,"itemNotFound_name", m_name);
    }

    //  ------------- ITERATETAG METHODS ------------------------------------

    /**
     * doStartTag for the ItemIteratorTagSupport tag
     * Returns EVAL_BODY_BUFFERED when there are children
     * and the body is not the default one.
     * Returns SKIP_BODY otherwise.
     * @return int marker from superclass
     * @throws JspException if tag was incorrectly used
     */
    public int doStartTag() throws JspException {
        // Must run before getChildCount, which depends on the data read here.
        readChildren();

        if (getChildCount()>0) {
            // Resets the position on each use of the tag.
            m_index = 0;

            if (BODY_DEFAULT.equals(m_body)) {
                // The default path renders all objects here and never evaluates the body.
                writeDefaultMarkup();
                return SKIP_BODY;
            } else {
                // Sets the variables for object 0 before the first body evaluation.
                doBody();
                return EVAL_BODY_BUFFERED;
            }
        }
        return SKIP_BODY;
    }

    /**
     * Method doBody.
     * This sets the scripting variables for the current object. Override if other stuff required 
     */
    protected void doBody() throws JspException {
        // Write NEW Subtag scripting variables
        if (m_id != null) {

            // "Item" variable
            pageContext.setAttribute(m_id, getCurrentObject() );

            // "ItemLink" variable
            if (getCurrentLinkObject() != null) {
                // A null link object leaves whatever was already stored under that name.
                pageContext.setAttribute(m_linkObjID, getCurrentLinkObject());
            }
        }
    }

    /**
     * Method writeDefaultMarkup.
     * This does the default markup. Override if different markup required
     */
    protected void writeDefaultMarkup() throws JspException 
    {
        // Continues from m_index, which is 0 when called from doStartTag.
        while (m_index<getChildCount()) {
            try {
                doDefault();
            } catch (IOException exc) {
                throw MaeUtils.asJspTagException(pageContext, exc,"chainedException_excMsg");
            }
            m_index++;
        }
    }

    /**
     * doAfterBody writes out the body content for the current object,
     * clears it and moves on to the next object.
     *
     * @return int    a Tag constant telling the JSP engine how to proceed with tag evaluation;
     *                SKIP_BODY indicates tag processing should continue,
     *                EVAL_BODY_BUFFERED indicates tag processing to evaluate the body again.
     * 
     * @throws JspException    fatal error reported back to the top level using the error handling mechanism
     */
    public int doAfterBody() throws JspException {
        BodyContent body = getBodyContent();
        try {
            // Each pass is flushed to the enclosing writer.
            body.writeOut(getPreviousOut());
        } catch (IOException exc) {
            throw MaeUtils.asJspTagException(pageContext, exc, "ioException_excMsg");
        }
        // clear up so the next time that body content held is for the next element rather than accumulated over all preceeding elements.
        body.clearBody();

        // The index moves after the output for the current object is written.
        m_index++;
        if (m_index < getChildCount()) {
            doBody();
            return EVAL_BODY_BUFFERED;
        } else {
            return SKIP_BODY;
        }
    }

    //  ------------- STANDARD STUFF ----------------------------------------
    @Override
    public void release() {
        // m_index is not reset here. doStartTag sets it again.
        super.release();
        m_name = null;
        m_id = null;
        m_linkObjID = null;
        m_body = null;
    }

    /**
     * Converting meaningful sort names to the actual values used
     */    
    protected static String getSortFieldValue(String sortFieldKey) {
        // A null or empty key gives null. Unknown keys pass through unchanged: "foo" gives "foo",
        // while "status" gives "statusname".
        if (sortFieldKey == null || sortFieldKey.length() == 0) {
        	return null;
        }
        
        String theValue = (String)SORT_VALUES.get(sortFieldKey);
        if (theValue == null) {
        	return sortFieldKey;
        }
        else {
        	return theValue;
        }
    }

    //  ------------- ABSTRACT METHODS --------------------------------------
    /**
     *  Return the current object in the iteration
     */
    abstract protected Object getCurrentObject();

    /**
     *  Return the current link object in the iteration
     *  by default this is null
     */
    protected Object getCurrentLinkObject() {return null;}

    /**
     *  Read data in to choose from
     */
    abstract protected void readChildren() throws JspException;

    /**
     *  Return nos children
     */
    abstract protected int getChildCount();

    /**
     *  Default markup for one object
     */
    abstract protected void doDefault() throws java.io.IOException, javax.servlet.jsp.JspException;
}
