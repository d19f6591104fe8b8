package com.brimeria.client.taglib;

import com.brimeria.client.IIndex;
import com.brimeria.client.IItem;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * This is TAG ItemIndexes<br>
 * Deal with the indexes applied to an Item.<br>
 * 
 */

public class ItemIndexesTag extends TagColleagueImpl {


    /**
     * Attribute values. clearDown resets these, so a reused handler starts from null.
     */
    private String m_id;
    private String m_body;
    private String m_envelope;
    private String m_indexNames;

    /**
     * Null until getIndexes first runs; after that it is cached until clearDown. m_indexCounter
     * picks the entry exposed to the child tag through getCurrentIndex.
     */
    private IIndex[] m_indexes;
    private int m_indexCounter;

    public final static String TAG_NAME = "itemIndexes";
    /**
     * Templates under this name are used when the mediator is an ISiteTagMediator.
     */
    public final static String SEARCH_TAG_NAME = TAG_NAME +".search";

    private final static String CHILD_TAG_NAME = "itemIndexEntry";


    //	 Cached tag templates.
    private String m_startEnvelope;
    /**
     * setTemplates fills these only when either one is null, so they keep their values until
     * clearDown.
     */
    private String m_endEnvelope;

    private final static String ITEM_INDEXES_FILTER_NAME = "itemindexes_indexfilter";

    /**
     * Sets an ID name for this tag.  Tags within this tag will use this name
     * @param theId    The ID to allocate to the item within this tag
     */
    public void setId(String theId) {
        m_id = theId;
    }

    /**
     * Sets the name of the Index we are interested in.  ItemIndexes will ONLY iterate over these values.
     * If left null, then all available indexes will be used.
     * @param indexNames        the names of the index
     */
    public void setIndexNames(String indexNames) throws JspException {
        m_indexNames = indexNames;
    }

    /**
     * Gets the list indexNames to be used (if specified - may be null)
     * @return        the comma separated index names, or null
     */
    public String getIndexNames() {
        return m_indexNames;
    }

    /**
     * Returns the name of the hidden form element carrying the index name filter
     */
    protected String getHiddenFormElementName() {
        return ITEM_INDEXES_FILTER_NAME;
    }

    /**
     * This sets the "body" attribute of the tag.  Body
     * tells us whether to use the default body behaviour.
     * However, if "body" set to default, we simply ignore
     * any body content that gets returned from this tag.
     * Instead we write out the default HTML.
     * @param theBody        either "default", or empty/null.
     */
    public void setBody(String theBody)
    {
        m_body = theBody;
    }

    /**
     * This sets the "envelope" attribute of the tag.
     * Envelope tells us whether to use the default envelope behaviour.
     * However, if "envelope" set to default, we simply ignore
     * any envelope content that gets returned from this tag.
     * Instead we write out the default HTML.
     * @param theEnvelope        either "default", or empty/null.
     */
    public void setEnvelope(String theEnvelope)
    {
        m_envelope = theEnvelope;
    }

    /**
     * Check the marker "body" on the tag to check
     * whether to use default body behaviour or not.
     * @return        true if body set to "default";
     */
    protected boolean isDefaultBody()
    {
        return ("default".equals(m_body));
    }

    /**
     * Check the marker "envelope" on the tag to check
     * whether to use default envelope behaviour or not.
     * @return        true if envelope set to "default";
     */
    protected boolean isDefaultEnvelope()
    {
        return ("default".equals(m_envelope));
    }



    /**
     * Return the IItem on which this tag is to operate
     * @return        the target item
     */
    protected IItem getTargetItem()
    {
        // This cast relies on checkMediator having passed. Any other mediator type throws
        // ClassCastException here.
        IItem target = ((IItemTagMediator)m_ITagMediator).getItem();
        return target;
    }

    /**
     * Checks the current tag mediator, and throws an exception if it is not an item mediator
     * @throws JspException
     */
    private void checkMediator() throws JspException {
        if (!(m_ITagMediator instanceof IItemTagMediator)) {
            // Throw an exception
            throw MaeUtils.createJspTagException(pageContext,"incorrectTagMediator_expected","IItemTagMediator");
        }
    }

    /**
     * Gets the item index entry just about to be processed - used as a delegate for the ItemIndexEntry tag.  Do not
     * call directly.
     */
    protected IIndex getCurrentIndex() {
        // Precondition: getIndexes has run and m_indexCounter is below m_indexes.length.
        return m_indexes[m_indexCounter];
    }

    /**
     * Processes markup format and expand any placeholders
     * 
     * @param markup
     *            the markup chunk to format
     * @return formatted markup
     * @throws JspException
     */
    private String formatMarkupForPlaceholders(String markup) throws JspException {
        // ItemIndexesFormat is given this tag, so placeholders see its current state, such as the
        // current index.
        return processPlaceholders("", new ItemIndexesFormat(markup, this));
    }


    // these are the core functionality of the tag.




    /**
     * doStartTag for the ItemIndexesTag
     * Returns EVAL_BODY_BUFFERED when there are indexes and
     * the body is not the default one.
     * Returns SKIP_BODY otherwise.    
     * @throws JspException    if tag was incorrectly used
     */
    public int doStartTag() throws JspException
    {

        // Register for processSubmission in advance
        register();

        // init must run before m_indexes is read, because it loads the indexes and the templates.
        init();

        // With no indexes nothing is written, not even the envelope. doEndTag applies the same
        // length test to the end envelope, so start and end stay paired.
        if (m_indexes.length > 0) {

            if (isDefaultEnvelope()) {
                write (formatMarkupForPlaceholders (m_startEnvelope));
            }

            // If there is "default" in the body marker,
            if (isDefaultBody())
            {
                // The default body renders every index in one pass and then skips the JSP body.
                write (buildDefaultBody());
            }
            // If not, we need to yield to the taghandler
            // for each child
            else
            {
                // Exposes index 0 before the body is first evaluated. doAfterBody moves on from
                // there.
                setScriptingVariables();
                return EVAL_BODY_BUFFERED;
            }
        }
        return SKIP_BODY;
    }

    /**
     * Initialise various elements of it
     * @throws JspException
     */
    private void init() throws JspException {
        checkMediator();
        getIndexes();
        // verb id 2 means display only
        setDisplayOnly(m_ITagMediator.getVerbId() == ITagMediator.DISPLAY);
        // Runs after getIndexes. The template choice depends only on the mediator type.
        setTemplates();
    }

    /**
     * Calculates and sets the template to use for this tag
     */
    private void setTemplates() {
        // Loads only when a template is missing, so a handler not cleared down keeps the templates
        // it already has.
        if ( m_startEnvelope == null || m_endEnvelope == null ) {
            if (m_ITagMediator instanceof ISiteTagMediator) {
                m_startEnvelope = getStartEnvelope(SEARCH_TAG_NAME);
                m_endEnvelope = getEndEnvelope(SEARCH_TAG_NAME);            	
            }
            else {
                m_startEnvelope = getStartEnvelope(TAG_NAME);
                m_endEnvelope = getEndEnvelope(TAG_NAME);
            }
        }
    }

    /**
     * Method setScriptingVariables.
     * This handles the scripting variables
     * for the tag. 
     **/
    private void setScriptingVariables() throws JspException
    {
        IIndex index = getCurrentIndex();

        // Sets the id variable (when given), "formKey" and "multiple". For example, index key 12
        // gives formKey "item_index_12".
        try
        {
            // If ID is set for this tag, set script
            // variable to the IIndex object.
            if (m_id != null)
            {
                pageContext.setAttribute(m_id, index);
            }

            //  Also set the form key for the child
            pageContext.setAttribute("formKey", "item_index_" + index.getKey());
            if (m_ITagMediator instanceof ISiteTagMediator) {
            	// site search cannot handle things that only accept one - 
            	// always allow it to take many
            	pageContext.setAttribute("multiple", Boolean.TRUE);            	
            } else {
            	// normal case - built depending on whether we're allowed multi-select
	            pageContext.setAttribute("multiple", new Boolean(index.allowsMultiSelect()));
            }
        }
        catch (Exception exc)
        {
            // Any failure here, including from getKey or allowsMultiSelect, is raised as a
            // JspException.
            throw MaeUtils.asJspTagException(pageContext, exc, "chainedException_excMsg");
        }
    }

    /**
     * This delivers the indexes to be handled by this tag,
     * filtered by the index names if set.
     * @return        A list of all the indexes
     * @throws JspException     if a problem occurred getting
     *                          the indexes
     */
    protected IIndex[] getIndexes() throws JspException {
        // The first call fixes the index set until clearDown. Changing m_indexNames after that has
        // no effect.
        if (m_indexes != null) {
            return m_indexes;
        } 

        IItem item = getTargetItem();
        if (item == null) {
            // With no target item the array is empty rather than null, so callers only need to
            // test its length.
            m_indexes = new IIndex[0];
        } else {
            try {
                if (m_ITagMediator instanceof AbstractSearchFormTag) {
                    // Search form - use the indexes permitted on children
                    m_indexes = item.getIndexesPermittedOnChildren();
                } else {
                    m_indexes = item.getAvailableIndexes();
                }

                // Check for index name(s) filter
                if (m_indexNames != null && !m_indexNames.equals("")) {
                    ArrayList result = new ArrayList();
                    ArrayList indexNamesStrings = new ArrayList();
                    // "Topic, Region" yields "Topic" and "Region". Names are trimmed and empty
                    // tokens are dropped. Matching against getName is exact and case-sensitive,
                    // and the result keeps the item's order, not the order of the names.
                    StringTokenizer tokenizer = new StringTokenizer(m_indexNames,",");
                    while (tokenizer.hasMoreTokens()) {
                        indexNamesStrings.add(tokenizer.nextToken().trim());
                    }
                    
                    for (int i=0; i<m_indexes.length; i++) {
                        if (indexNamesStrings.contains(m_indexes[i].getName())) {
                            result.add(m_indexes[i]);
                        }
                    }
                    
                    m_indexes = new IIndex[result.size()];
                    result.toArray(m_indexes);
                }
            }
            catch (Exception e) {
                throw MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg");
            }
        }
        return m_indexes;
    }

    /**
     * Moves on to the next index, writing out the
     * buffered content when all are done.
     * @return        EVAL_BODY_BUFFERED if tags within this tag
     *                 are to execute again. SKIP_BODY otherwise.
     */
    public int doAfterBody() throws JspException
    {
        // The counter moves first, so it names the index for the next pass.
        m_indexCounter++;

        // If there are more indexes waiting us, execute body again
        if (m_indexCounter < m_indexes.length) 
        {
            setScriptingVariables();
            return EVAL_BODY_BUFFERED;
        }

        // If there are no more indexes to process at this point, we
        // need to stop
        else
        {
            // Buffered output is written once, after the last index.
            writeOutBodyContent();
            return SKIP_BODY;
        }
    }

    /**
     * doEndTag writes out the end envelope and the index name filter, then clears down the tag
     * 
     * @throws JspException    if something went wrong with write out the tag
     */
    @Override
    public int doEndTag() throws JspException
    {
        try {
            // Matches the condition under which doStartTag wrote the start envelope.
            if (isDefaultEnvelope() && m_indexes.length > 0) {
                write (formatMarkupForPlaceholders(m_endEnvelope));
            }

            // The filter part is written only when index names were given.
            if (m_indexNames != null && m_indexNames.length()>0) {
                String filter = Defaults.getPart(TAG_NAME, "indexNameFilter");
                write (formatMarkupForPlaceholders(filter));
            }
        } finally {
            // In finally, so the state is reset even when writing fails.
            clearDown();
        }
        return EVAL_PAGE;
    }

    /**
     * Builds our markup for the site search - called by the site controller to pull our markup
     * @return        the markup
     * @throws JspException if some exception occurs
     */
    public String buildMarkup() throws JspException {
        // Same setup as doStartTag, but the default envelope and body are always used, whatever
        // the attributes say. Returns an empty string when there are no indexes.
        register();
        init();
        if (m_indexes.length > 0) {
            return formatMarkupForPlaceholders(m_startEnvelope) + buildDefaultBody() + formatMarkupForPlaceholders(m_endEnvelope);
        } 
        return "";
    }

    /**
     * This returns the child tag handler and hooks it up into
     * the tag framework.
     * @return        an instance of the configured child tag class
     * @throws JspException     if something went wrong instantiating
     *                          the child
     */
    private ITagColleague getChildTag() throws JspException 
    {
        // The class name comes from the "itemIndexEntry.classname" setting. Any failure to load or
        // instantiate it is reported as classNotFound.
        ITagColleague child = null;

        //  Get the name of the class which we need to instantiate        
        String childClassName =  getString(CHILD_TAG_NAME + ".classname");

        try {
            Class childClass = Class.forName(childClassName);
            child = (ITagColleague)childClass.newInstance();
        } catch(Exception exception) {
            // Throw an exception
            throw MaeUtils.createJspTagException(pageContext,"classNotFound");
        }

        //  Make the parent hierarchy explicit, as well
        //  as the PageContext        
        ((Tag)child).setParent(this);        
        ((Tag)child).setPageContext(pageContext);
        // The child must also be a Tag, or the casts above fail. Its parent is set so that it can
        // reach this tag's current index.
        return child;
    }

    /**
     * Builds the default markup for this tag
     * @return        the markup
     * @throws JspException     basic tech error
     */
    private String buildDefaultBody() throws JspException
    {
        StringBuffer result = new StringBuffer();

        // One child instance serves every index and reads the current one through m_indexCounter.
        ITagColleague childTag = getChildTag();
        // The loop drives the field itself, not a local, because the child reads it.
        for (m_indexCounter=0; m_indexCounter<m_indexes.length; m_indexCounter++) {
            result.append(childTag.buildMarkup());
        }
        return result.toString();
    }

    /** processSubmission is called when the showForm() submits data back via GET / POST.  This method is used to fill and validate the object model corresponding to the form containing this tag
     *
     * @param theRequest    submission request
     * @return true when everything ok, false if there is a form error
     * @throws JspException
     */
    public boolean processSubmission(HttpServletRequest theRequest) throws JspException {
        checkMediator();

        // The filter is taken from the request and replaces any attribute value. A missing
        // parameter gives null, meaning all indexes.
        m_indexNames = theRequest.getParameter (ITEM_INDEXES_FILTER_NAME);

        // If we want to use the Child, MUST always get indexes first, 
        // which in turn sets up some more stuff
        getIndexes();
        
        // Then the child is as it was on display
        ITagColleague childTag = getChildTag();
        // The submission is valid exactly when the child reports it valid.
        return childTag.processSubmission(theRequest);
    }

    /* (non-Javadoc)
     * @see com.brimeria.client.taglib.TagColleagueImpl#clearDown()
     */
    @Override
    public void clearDown() {
        super.clearDown();
        m_id = null;
        m_body = null;
        m_envelope = null;
        m_indexNames = null;
        m_indexes = null;
        // Returns the counter to the first index.
        m_indexCounter = 0;

        //         Cached tag templates.
        m_startEnvelope = null;
        m_endEnvelope = null;
    }


}
