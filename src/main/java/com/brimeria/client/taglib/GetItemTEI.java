package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.VariableInfo;

/** A TagExtraInfo for the getItem tag to check for id collisions. */
public class GetItemTEI extends SimpleUseTEI
{
    protected String getIdClassName ()
    {
        return "com.brimeria.client.IItem";
    }
    
    /**
     * AT_BEGIN makes the item variable usable from the tag's start to the end of the page.
     */
    protected int getIdScope ()
    {
        return VariableInfo.AT_BEGIN;
    }
}
