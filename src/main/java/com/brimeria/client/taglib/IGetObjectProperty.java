package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * Represents property access on a bean.
 */
interface IGetObjectProperty extends IGetProperty
{
  /**
   * Get the object.
   * @return the retrieved property of the requested type.
   */
  public Object get( Object accessObject ) throws ResourceException, AuthorizationException, JspException;
}
