package com.brimeria.client.taglib;

/**
 * Values used for identifying parameter groups when setting URL
 * parameters.
 *
 */
interface IParameterCategories
{
  /**
   * Used for categorising search parameters.
   */
  public static final String SEARCH = "search";
}
