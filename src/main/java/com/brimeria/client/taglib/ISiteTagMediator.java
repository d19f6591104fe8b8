package com.brimeria.client.taglib;

import com.brimeria.client.ISite;

import javax.servlet.jsp.JspException;

/**
 * An interface that can be implemented by a tag mediator to give a tag mediator that
 * mediates with site hierarchy tags.
 */
public interface ISiteTagMediator extends ITagMediator
{
  /**
   * get the current site from the mediator.
   */
  public ISite getISite() throws JspException;
  
}
