/*
 * Abstract base for tags that loop over a parent item's child items. Subclasses supply getItems
 * and the default pattern. readChildren stores the returned array, and getChildCount,
 * getCurrentObject and doDefault all index it with the superclass's getIndex. Setters store tag
 * attributes: type, status, page status and author turn blank strings into null. The sort
 * direction depends on the order in which its attributes are set. release clears the stored arrays
 * and attributes.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;

public abstract class ItemTagSupport extends ItemIteratorTagSupport {

    /**
     * Optional array read alongside m_items by position. It is set outside this class, and when
     * present it must be at least as long as m_items.
     */
    ILink[] m_links;
    /**
     * This initializer calls the abstract getDefaultPattern while the base class is being
     * constructed, before any subclass field initializers have run. An override must therefore not
     * depend on subclass instance fields.
     */
    private final ItemFormat m_defaultFormat = new ItemFormat(getDefaultPattern());
    /**
     * Created the first time doDefault needs the parent format, then reused.
     */
    private ItemFormat m_defaultParentFormat = null;
    private IItem[] m_items;
    private String m_sortField = null;
    private String m_type = null;
    /**
     * Defaults to reversed. Setting a sort field switches it to ascending unless sortreversed was
     * given explicitly.
     */
    private boolean m_sortReversed = true;
    private boolean m_reversedSetExplicitly = false;
    private Integer m_number = null;
    private String m_view = null;
    private String m_status = null;
    private String m_pagestatus = null;
    private String m_author = null;
    private Integer m_startPos = null;

    protected abstract String getDefaultPattern();

    protected boolean isParentDefaultFormat() {
        return false;
    }

    protected String getDefaultParentPattern() {
        return null;
    }

    protected abstract IItem[] getItems(IItem parentItem) throws ResourceException, AuthorizationException;

    protected String getType() {
        return m_type;
    }

    /**
     * sets the output type
     *
     * @param type String
     */
    public void setType(String type) {
        // A null type throws NullPointerException from trim. A value made only of whitespace, such
        // as "  ", is stored as null, meaning unset.
        if (type.trim().equals("")) {
            m_type = null;
        } else {
            m_type = type;
        }
    }

    protected String getSortField() {
        return ItemIteratorTagSupport.getSortFieldValue(m_sortField);
    }

    /**
     * sets name of field to sort on
     *
     * @param sortField String
     */
    public void setSortfield(String sortField) {
        m_sortField = sortField;
        // The result does not depend on the order in which attributes are set. For example, with
        // sortreversed="true" set before sortfield, the value stays true because the explicit flag
        // is already set. Set after sortfield, it overwrites the false written here.
        if (!m_reversedSetExplicitly) {
            m_sortReversed = false;
        }
    }

    protected boolean getSortReversed() {
        return m_sortReversed;
    }

    /**
     * sets sortreversed (string)
     *
     * @param sortReversed String
     * @throws JspTagException
     */
    public void setSortreversed(String sortReversed) throws JspTagException {
        m_sortReversed = MaeUtils.jspBooleanValueOf(sortReversed, pageContext, "sortreversed");
        // Records that the direction was chosen by the page, so a later setSortfield keeps it.
        m_reversedSetExplicitly = true;
    }

    protected Integer getNumber() {
        return m_number;
    }

    /**
     * set iterate number
     *
     * @param number Integer
     */
    public void setNumber(Integer number) {
        m_number = number;
    }

    protected Integer getStartPosition() {
        return m_startPos;
    }

    /**
     * set start position
     *
     * @param startPos Integer
     */
    public void setStartPosition(Integer startPos) {
        m_startPos = startPos;
    }

    protected String getView() {
        return m_view;
    }

    /**
     * sets view
     *
     * @param view
     */
    public void setView(String view) {
        m_view = view;
    }

    protected String getStatus() {
        return m_status;
    }

    /**
     * Sets status
     *
     * @param status String
     */
    public void setStatus(String status) {
        if (status.trim().equals("")) {
            m_status = null;
        } else {
            m_status = status;
        }
    }

    protected String getPageStatus() {
        return m_pagestatus;
    }

    /**
     * Sets page status
     *
     * @param pstatus String
     */
    public void setPageStatus(String pstatus) {
        if (pstatus.trim().equals("")) {
            m_pagestatus = null;
        } else {
            m_pagestatus = pstatus;
        }
    }


    protected String getAuthor() {
        return m_author;
    }

    /**
     * sets author
     *
     * @param author String
     */
    public void setAuthor(String author) {
        if (author.trim().equals("")) {
            m_author = null;
        } else {
            m_author = author;
        }
    }

    /**
     * Lets a subclass provide the children directly instead of having them fetched through
     * readChildren.
     */
    protected void setChildItems(IItem[] items) {
        m_items = items;
    }

    protected IItem getItemAtCurrentIndex() {
        // m_items must already be filled by readChildren or setChildItems. An index at or beyond
        // its length throws ArrayIndexOutOfBoundsException.
        return m_items[getIndex()];
    }

    // implementations of IteratorTagSupport hooks

    protected Object getCurrentObject() {
        return getItemAtCurrentIndex();
    }

    protected Object getCurrentLinkObject() {
        if (m_links == null) {
            return null;
        }
        // Uses the same index as the current item, so the link at each position belongs to the
        // item at that position.
        return m_links[getIndex()];
    }

    protected void readChildren() throws JspException {
        try {
            m_items = getItems(getParentItem());
        } catch (Exception ex) {
            // Any exception from the subclass's getItems, including ResourceException and
            // AuthorizationException, reaches the page as a single JspTagException.
            throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
        }
    }

    protected int getChildCount() {
        // Throws NullPointerException if no children have been read or set yet.
        return m_items.length;
    }

    /**
     * Clean up any resources allocated by this handler and release it.
     */
    public void release() {
        super.release();
        m_items = null;
        m_links = null;
        m_sortField = null;
        // Resets the direction to false, not to the field's initial true. m_reversedSetExplicitly
        // and m_defaultParentFormat are left unchanged.
        m_sortReversed = false;
        m_type = null;
        m_view = null;
        m_number = null;
        m_status = null;
        m_pagestatus = null;
        m_author = null;
        m_startPos = null;
    }

    protected void doDefault() throws IOException, JspException {
        JspWriter out = pageContext.getOut();
        // Formats into a buffer and then prints it with a single call to the writer.
        StringBuffer buff = new StringBuffer();
        if (isParentDefaultFormat()) {
            if (m_defaultParentFormat == null) {
                m_defaultParentFormat = new ItemFormat(getDefaultParentPattern());
            }
            m_defaultParentFormat.format(getItemAtCurrentIndex(), buff);
        } else {
            m_defaultFormat.format(getItemAtCurrentIndex(), buff);
        }
        out.print(buff.toString());
    }

    /**
     * Converts an array of ILinks into an array of corresponding IItems
     *
     * @param links ILink[]
     * @return IItem[]
     * @throws ResourceException
     */
    static protected IItem[] linksToItems(ILink[] links) throws ResourceException, AuthorizationException {
        return linksToItems(links, false);
    }

    /**
     * Converts an array of ILinks into an array of corresponding IItems
     *
     * @param links ILink[]
     * @return IItem[]
     * @throws ResourceException
     */
    static protected IItem[] linksToItems(ILink[] links, boolean getParents) throws ResourceException, AuthorizationException {
        // The result has the same length as the input, and each position matches its link. A null
        // link leaves null at that position. For example, [a, null, b] with getParents false gives
        // [a's child, null, b's child].
        IItem[] items = new IItem[links.length];
        for (int i = 0; i < links.length; i++) {
            ILink link = links[i];
            if (link != null) {
                if (getParents) {
                    items[i] = link.getParentItem();
                } else {
                    items[i] = link.getChildItem();
                }
            }
        }
        return items;
    }

}
