package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * Represents a property on an item
 */
interface IGetItemProperty extends IGetProperty
{
  /**
   * Get the property value. If the property is multivalued and a single value property
   * is being accessed then it will return the first value.
   * @param  item  the item being accessed
   * @return an object of differing type depending on the actual property type.
   */
  public Object get( IItem item ) throws ResourceException, AuthorizationException, JspException;
}
