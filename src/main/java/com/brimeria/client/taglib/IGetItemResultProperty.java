package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.SearchResult;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * Represents an item property that is being accessed from the context of another
 * search result.
 */
interface IGetItemResultProperty extends IGetProperty
{
  /**
   * Get the property value from the containing item. If the current property is multivalued and the property
   * is being accessed as a singe value property it will return the first value.
   * @return The same type of object as for a direct item property.
   */
  public Object get( SearchResult containingResult, IItem item ) throws ResourceException, AuthorizationException, JspException;
}
