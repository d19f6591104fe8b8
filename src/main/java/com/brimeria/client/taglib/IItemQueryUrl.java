package com.brimeria.client.taglib;

import java.net.URL;

/**
 * An interface onto a class that provides URLs to the next and previous search pages from a current Item query.
 *
 */
public interface IItemQueryUrl
{
  /**
   * Get the URL to the next search page.
   */
  public URL getNextPage();

  /**
   * Get the URL for the previous search page.
   */
  public URL getPreviousPage();

  /**
   * Get the URL for the current search page - regardless of what results are being viewed.
   */
  public URL getCurrentPage();

  /**
   * Get the server relative URL to the next search page.
   * This is the same a getNextPage but without the server name.
   */
  public String getRelativeNextPage();

  /**
   * Get the server relative URL for the previous search page.
   */
  public String getRelativePreviousPage();

  /**
   * Get the server relative URL for the current search page - regardless of what results are being viewed.
   */
  public String getRelativeCurrentPage();

 /**
   * Get the current page number.
   */
  public int getCurrentPageNum();

  /**
   * Get the number of pages that this query unrolls to.
   */
  public int getNumPages();

}
