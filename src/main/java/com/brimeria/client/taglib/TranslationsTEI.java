/*
 * Gives NestedUseTEI IItem as the id class and ILink as the link class.
 */
package com.brimeria.client.taglib;

public class TranslationsTEI extends NestedUseTEI
{
  protected String getIdClassName()
  {
    return "com.brimeria.client.IItem";
  }
  
  protected String getIdLinkClassName()
  {
    return "com.brimeria.client.ILink";
  }
}
