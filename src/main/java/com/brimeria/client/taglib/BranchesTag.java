package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.IStructure;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * This tag implements branches behaviour. When used standalone, it lists the
 * branches of the current item in the given {@link #setDepth depth}.
 */
public class BranchesTag extends ItemIteratorTagSupport
{
    /** The expected name of this tag. */
    private static final String TAG_NAME = "branches";

    /** The default pattern to be displayed for a branches item. */
    private static final String DEFAULT_PATTERN = Defaults
            .getDefaultBody (TAG_NAME);

    /** The array of branches for this item. */
    private IStructure [] m_branches;
    /** The depth of the branches to fetch. */
    private Integer m_depth = null;
    /** The default formatter for this tag. */
    private final StructureFormat m_defaultFormat = new
        StructureFormat (getDefaultPattern (), this);

    /** The URL of the selected item. */
    private String m_selectedUrl;

    /**
     * When false, readChildren drops the branch whose item equals the parent item.
     */
    private boolean m_includeSelf = true;

    /** Gets the default pattern for this {@link BranchesTag}.
     * @return The default pattern the use to display an branches item. */
    private String getDefaultPattern ()
    {
        return DEFAULT_PATTERN;
    }
    /** Sets the depth of the branches to fetch.
     * @param depth The depth to check. */
    public void setDepth (final Integer depth)
    {
        m_depth = depth;
    }

    public void setIncludeSelf (boolean inc)
    {
        m_includeSelf = inc;
    }

    public boolean getIncludeSelf ()
    {
        return m_includeSelf;
    }

    /** Returns the selected URL property */
    String getSelectedUrl ()
    {
        return m_selectedUrl ;
    }

    /** Sets the selected URL property
     * @param selectedUrl The url to set */
    public void setSelectedUrl (final String selectedUrl)
    {
        m_selectedUrl = selectedUrl;
    }

    /**
     * Returns the branch at the current iteration index, so it is only usable after readChildren
     * has filled m_branches.
     */
    protected IStructure getStructure ()
    {
        return m_branches [getIndex ()];
    }

    protected Object getCurrentObject ()
    {
        return getStructure ();
    }

    /**
     * Fetches the parent item's branches at m_depth. A null depth is passed through unchanged.
     */
    protected void readChildren () throws JspException
    {
        final IItem thisItem = getParentItem ();
        try
        {
            IStructure[] allItems = thisItem.getBranches (m_depth);
            
            if (m_includeSelf)
            {
                m_branches = allItems;
            }
            else
            {
                // k counts the branches kept so far and is also the next free slot.
                int k = 0;
                if (allItems.length > 0)
                {
                    // Sized on the basis that exactly one branch matches the parent item.
                    m_branches = new IStructure[allItems.length - 1];
                }
                else
                {
                    m_branches = new IStructure[0];
                }

                for (int i = 0; i < allItems.length; i++)
                {
                    // The parent is recognised by IItem.equals, not by identity.
                    if (!allItems[i].getItem ().equals (thisItem))
                    {
                        m_branches[k] = allItems[i];
                        k++;
                    }
                }
            }
        }
        catch (final Exception ex)
        {
            // Any failure, including a runtime one, is rethrown as a JSP tag exception.
            throw MaeUtils.asJspTagException (pageContext, ex,
                    "chainedException_excMsg");
        }
    }

    protected int getChildCount ()
    {
        return m_branches.length;
    }

    /** Tidys up this tag after use. */
    public void clearDown ()
    {
        // m_includeSelf is not reset here, so it keeps the value last set.
        super.clearDown ();
        m_branches = null;
        m_depth = null;
        m_selectedUrl = null;
    }

    protected void doDefault () throws IOException, JspException
    {
        // Renders the current branch with the default pattern into a buffer, then writes it in one
        // print.
        final JspWriter out = pageContext.getOut ();
        final StringBuffer buff = new StringBuffer ();
        m_defaultFormat.format (getStructure (), buff);
        out.print (buff.toString ());
    }
}
