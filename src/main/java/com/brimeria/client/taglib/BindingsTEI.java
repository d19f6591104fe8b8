package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;

/**
 * Declares the scripting variables of the <code>bindings</code> tag.
 */
public class BindingsTEI extends NestedUseTEI
{
    /**
     * {@inheritDoc}
     */
    protected String getIdClassName()
    {
        // The id variable is typed as IItem.
        return IItem.class.getName();
    }//getIdClassName


    /**
     * {@inheritDoc}
     */
    protected String getIdLinkClassName()
    {
        // The link variable is typed as ILink.
        return ILink.class.getName();
    }//getIdLinkClassName
}//BindingsTEI
