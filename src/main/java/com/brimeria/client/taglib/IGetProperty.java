package com.brimeria.client.taglib;

/**
 * Represents an object or access to an item that has properties.
 */
interface IGetProperty 
{
  /**
   * Get the property name.
   */
  public String getName();
}
