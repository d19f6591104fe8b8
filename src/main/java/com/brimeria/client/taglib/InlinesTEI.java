/*
 * Supplies com.brimeria.client.IItem and ILink as the two class names NestedUseTEI asks for
 * through these overrides.
 */
package com.brimeria.client.taglib;

public class InlinesTEI extends NestedUseTEI {

protected String getIdClassName()
    {return "com.brimeria.client.IItem";}

protected String getIdLinkClassName()
    {return "com.brimeria.client.ILink";}
}
