package com.brimeria.client.taglib;

/**
 * Private interface for getting context information for an item contained
 * within a search result.
 *
 */
interface IItemResultContext
{
  /**
   * Get the number of the result, in the sequence of results from the search.
   */
  public int getResultNumber();

}
