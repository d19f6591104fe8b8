package com.brimeria.client.taglib;

import com.brimeria.client.IStructure;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * Represents a property accessed on a structure
 */
interface IGetStructureProperty extends IGetProperty
{
  /**
   * Get the property value. If the property is multivalued and a single value property
   * is being accessed then it will return the first value.
   */
  public Object get( IStructure structure ) throws ResourceException, AuthorizationException, JspException;
}
