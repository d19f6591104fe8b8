/*
 * Renders and submits the values of the index that the enclosing ItemIndexesTag is currently on.
 * doStartTag runs init, which finds the parent, loads the values, sets display-only mode and loads
 * the envelope templates. It then either writes every value through the default body template at
 * once, or evaluates the JSP body once per value, with scripting variables moved forward by
 * doAfterBody. doEndTag writes the end envelope and always calls clearDown. processSubmission
 * reads request parameters named like the formKey placeholder and writes them to the target item,
 * and buildMarkup produces the same output as a String without a JSP body.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IIndex;
import com.brimeria.client.IItem;
import com.brimeria.datatypes.IndexKey;
import com.brimeria.datatypes.ValidIndexValue;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/*
    <!ELEMENT itemIndexEntry (#PCDATA)>

    <!ATTLIST itemIndexEntry
        id              CDATA  #IMPLIED
        body            CDATA  #IMPLIED
        envelope        CDATA  #IMPLIED
    >
*/

public class ItemIndexEntryTag extends TagColleagueImpl {
    /**
     * Page attribute name that receives the current ValidIndexValue on each pass; nothing is set
     * when null.
     */
    private String m_id;
    /**
     * The value "default" switches to the built-in body template instead of the JSP body.
     */
    private String m_body;
    /**
     * The value "default" makes doStartTag and doEndTag write the start and end envelopes.
     */
    private String m_envelope;
    private ItemIndexesTag m_parentTag;

    /**
     * Values being iterated: in DISPLAY only the item's own values, for other verbs every valid
     * value of the index.
     */
    private ValidIndexValue[] m_indexValues;
    /**
     * The item's current values, held as a set so selection checks are lookups; they depend on
     * ValidIndexValue equality.
     */
    private Set m_selectedIndexValues;
    /**
     * Cursor into m_indexValues: it starts at 0, doAfterBody advances it, and clearDown resets it.
     */
    private int m_indexVal;

    public final static String TAG_NAME = "itemIndexEntry";
    /**
     * Template name used for envelopes when the mediator is an ISiteTagMediator.
     */
    public final static String SEARCH_TAG_NAME = "itemIndexEntry.search";

    /**
     * Configuration key for the text shown when an item being displayed has no values.
     */
    private static final String CONFIG_NOOUTPUT = "noneSet";

    /**
     * Loaded lazily by setTemplates and cleared by clearDown, so each use picks the templates for
     * its own mediator.
     */
    private String m_startEnvelope;
    private String m_endEnvelope;

    /**
     * DO NOT USE THIS METHOD!
     */
    protected void setParentTag(ItemIndexesTag parent) {
        m_parentTag = parent;
    }

    protected ItemIndexesTag getParentTag() {
        return (m_parentTag);
    }

    public void setId(String theId) {
        m_id = theId;
    }

    public void setBody(String theBody) {
        m_body = theBody;
    }

    private boolean isDefaultBody() {
        return ("default".equals(m_body));
    }

    public void setEnvelope(String theEnvelope) {
        m_envelope = theEnvelope;
    }

    private boolean isDefaultEnvelope() {
        return ("default".equals(m_envelope));
    }

    /**
     * Formats s against the value at the cursor, which is null once the cursor is past the end.
     */
    private String formatMarkupForPlaceholders(String s) throws JspException {
        return processPlaceholders(getCurrentIndexValue(),
                                   new ItemIndexEntryFormat(s, this));
    }

    /**
     * Passes "" as the object, so envelope templates should use only the index-level placeholders;
     * the value-level ones cast it to ValidIndexValue.
     */
    private String formatEnvelope(String s) throws JspException {
        return processPlaceholders("",
                                   new ItemIndexEntryFormat(s, this));
    }

    /**
     * Finds the parent ItemIndexesTag.
     * Sets the private variable m_parentTag.
     */
    public void findParentTag() throws JspException {
        // Walks up the enclosing tags and takes the nearest ItemIndexesTag.
        ItemIndexesTag tag = (ItemIndexesTag) TagSupport.findAncestorWithClass(this,
                                                                    ItemIndexesTag.class);

        // The tag has no meaning outside itemIndexes, so a missing parent stops processing with a
        // localized tag exception.
        if (tag == null)
            throw (MaeUtils.createJspTagException(pageContext, "parentTagNotFound",
                                         new Object[] { "itemIndexEntry",
                                         "itemIndexes" }));

        m_parentTag = tag;
    }

    /**
     * Gets the index values from the index values for this item.
     * Sets the private variables m_indexValues and m_selectedIndexValues.
     */
    private void getIndexValues() throws JspException {

        // The parent decides which index is current; this tag only lists that index's values.
        IIndex index = m_parentTag.getCurrentIndex();

        IItem item;
        ValidIndexValue selected[];

        try {
            item = m_parentTag.getTargetItem();
            selected = item.getIndexValues(index.getKey());

            // Display shows only what the item holds, while add and edit forms list every valid
            // choice.
            if (m_parentTag.getMediator().getVerbId() == ITagMediator.DISPLAY)
                m_indexValues = selected;
            else
                m_indexValues = index.getValues();
            // Rebuilt on every call; repeated values in the item's array collapse to one entry.
            m_selectedIndexValues = new HashSet();
            for (int x = 0; x < selected.length; x++)
                m_selectedIndexValues.add(selected[x]);
        } catch (ResourceException e) {
            // Checked data-layer failures are wrapped so the JSP container sees a JspException.
            throw (MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg"));
        } catch (AuthorizationException e) {
            throw (MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg"));
        }
    }

    public int doStartTag() throws JspException {
        init();

        if (isDefaultEnvelope())
            write(formatEnvelope(m_startEnvelope));

        // With no values the body is skipped, so the noneSet text in buildDefaultBody is reached
        // only through buildMarkup; the start envelope above is still written.
        if (m_indexValues.length > 0) {
            if (isDefaultBody()) {
                write(buildDefaultBody());
                return (Tag.SKIP_BODY);
            }
            else {
                // Loads the variables for value 0 before the first evaluation of the body.
                setScriptingVariables();
                // The body is buffered, and doAfterBody writes it out after the last pass.
                return (BodyTag.EVAL_BODY_TAG);
            }
        }
        else return (Tag.SKIP_BODY);
    }

    /**
     * Order matters: the parent must be found first, because the value loading, display mode and
     * template choice all read it.
     */
    private void init() throws JspException {
        findParentTag();
        getIndexValues();
        setDisplayOnly(m_parentTag.getMediator().getVerbId() == ITagMediator.DISPLAY);
        setTemplates();
    }

    public int doAfterBody() throws JspException {
        // With three values the body runs at cursors 0, 1 and 2; after the third pass the cursor
        // is 3, so the loop ends.
        m_indexVal++;

        if (m_indexVal < m_indexValues.length) {
            setScriptingVariables();
            return (IterationTag.EVAL_BODY_AGAIN);
        }
        else {
            // The body content is written only once, after the final pass.
            writeOutBodyContent();
        }

        return (Tag.SKIP_BODY);
    }

    public int doEndTag() throws JspException {
        try {
            if (isDefaultEnvelope())
                write(formatEnvelope(m_endEnvelope));
            return (Tag.EVAL_PAGE);
        }
        finally {
            // Runs even if writing the envelope fails, so a pooled instance never keeps the
            // previous use's state.
            clearDown();
        }
    }

    private void setTemplates() {
        // Both envelopes are reloaded if either one is missing, which keeps the pair from the same
        // template.
        if (m_startEnvelope == null || m_endEnvelope == null) {
            if (m_parentTag.getMediator() instanceof ISiteTagMediator) {
                m_startEnvelope = getStartEnvelope(SEARCH_TAG_NAME);
                m_endEnvelope = getEndEnvelope(SEARCH_TAG_NAME);
            }
            else {
                m_startEnvelope = getStartEnvelope(TAG_NAME);
                m_endEnvelope = getEndEnvelope(TAG_NAME);
            }
        }
    }

    private ValidIndexValue getCurrentIndexValue() {
        // Returns null before the values are loaded or once the cursor has passed the last value.
        if (m_indexValues != null &&
            m_indexVal < m_indexValues.length)
            return (m_indexValues[m_indexVal]);
        else
            return (null);
    }

    protected IIndex getCurrentIndex() {
        return (m_parentTag.getCurrentIndex());
    }

    protected boolean isValidIndexValueSelected(IIndex theIndex, ValidIndexValue indexVal) throws JspException {
        // When the item has no values yet, the value's own defaultValue flag decides whether it
        // counts as selected.
        if (m_selectedIndexValues.size() == 0)
            return (indexVal.defaultValue);
        return (m_selectedIndexValues.contains(indexVal));
    }

    /**
     * Sets the scripting variables...
     */
    private void setScriptingVariables() throws JspException {
        ValidIndexValue indexVal = getCurrentIndexValue();

        try {
            if (m_id != null)
                pageContext.setAttribute(m_id, indexVal);

            // In search mode formValue is the value's key, which matches the formValue
            // placeholder.
            if (m_parentTag.getMediator() instanceof ISiteTagMediator)
                pageContext.setAttribute("formValue", indexVal.validIndexValueKey.toString());
            else
                pageContext.setAttribute("formValue", indexVal.validValue);

            IIndex theIndex = m_parentTag.getCurrentIndex();

            // Search forms never pre-select a value.
            if (m_parentTag.getMediator() instanceof ISiteTagMediator)
                pageContext.setAttribute("selected", Boolean.FALSE);
            else
                pageContext.setAttribute("selected", new Boolean(isValidIndexValueSelected(theIndex, indexVal)));
        } catch (Exception e) {
            // Any failure, including a missing current value, is reported as a JspException.
            throw (MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg"));
        }
    }

    // process submission
    public boolean processSubmission(HttpServletRequest theRequest)
                                                  throws JspException {
        // The parent is looked up again here, since submission can run without doStartTag.
        findParentTag();

        int verb = m_parentTag.getMediator().getVerbId();

        IItem targetItem = m_parentTag.getTargetItem();

        IIndex[] indexes = m_parentTag.getIndexes();

        String values[];

        try {
            // Loops over every index of the parent, not just the current one, so a single call
            // applies the whole form.
            for (int x = 0; x < indexes.length; x++) {
                IndexKey indexKey = indexes[x].getKey();
                // All values sent for this index; null when the form sent none. The name matches
                // the formKey placeholder.
                values = theRequest.getParameterValues("item_index_" + indexes[x].getKey());

                if (verb == ITagMediator.ADD) {
                    if (values != null) {
                        for (int y = 0; y < values.length; y++) {
                            // Blank entries, such as an empty choice in a select, are skipped
                            // rather than stored.
                            if (!values[y].equals(""))
                               targetItem.setIndexValue(indexKey, values[y]);
                        }
                    }
                }
                else if (verb == ITagMediator.EDIT) {
                    try {
                        // Edit replaces values: everything is cleared first, so an index with no
                        // parameter ends up empty. Values "red" and "" leave only "red".
                        targetItem.clearIndexValues(indexKey);
                    } catch (Exception e) {
                        throw (MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg"));
                    }

                    if (values != null) {
                        for (int y = 0; y < values.length; y++) {
                            if (!values[y].equals(""))
                                targetItem.setIndexValue(indexKey, values[y]);
                        }
                    }
                }
                // other verbs do nothing here...
            }
        } catch (IllegalStateException e) {
            throw (MaeUtils.asJspTagException(pageContext, e, "illegalStateException_excMsg"));
        } catch (AuthorizationException e) {
            throw (MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg"));
        } catch (ResourceException e) {
            throw (MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg"));
        } catch (LockException e) {
            throw (MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg"));
        }

        // Always true once every index has been processed; failures leave by exception instead.
        return (true);
    }

    /**
     * Runs its own init and ignores the body and envelope attributes, always joining start
     * envelope, default body and end envelope; clearDown is not called here.
     */
    public String buildMarkup() throws JspException {
        init();

        return (formatEnvelope(m_startEnvelope) +
                buildDefaultBody() +
                formatEnvelope(m_endEnvelope));
    }

    private String buildDefaultBody() throws JspException {
        StringBuffer ret = new StringBuffer(100);

        // The body template is always the non-search one, even for a search mediator; only the
        // envelopes switch.
        String bodyTag = getDefaultBody(ItemIndexEntryTag.TAG_NAME +
                                        ".body");
        String noOutput = getPart(TAG_NAME, CONFIG_NOOUTPUT);

        MsFormat format = new ItemIndexEntryFormat(bodyTag, this);

        if (m_indexValues.length > 0) {
            for (int i = 0; i < m_indexValues.length; i++) {
                // All values are appended into one buffer using a single formatter.
                format.format(m_indexValues[i], ret);
            }
        }
        else if (m_parentTag.getMediator().getVerbId() == ITagMediator.DISPLAY)
            ret.append(noOutput);

        return (ret.toString());
    }

    /**
     * Resets every per-use field so that a pooled instance carries no state into its next use.
     * Attribute values are kept, since the container may reuse the instance without setting them
     * again; they are reset in release.
     */
    public void clearDown() {
        super.clearDown();
        m_indexValues = null;
        m_selectedIndexValues = null;
        m_indexVal = 0;
        m_startEnvelope = null;
        m_endEnvelope = null;
        // Dropping the parent means the next use must find it again, which init does.
        m_parentTag = null;
    }

    /**
     * Called when the container is done with the instance; it resets the attribute values that
     * clearDown keeps.
     */
    public void release() {
        super.release();
        m_id = null;
        m_body = null;
        m_envelope = null;
    }
}
