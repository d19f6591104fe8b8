package com.brimeria.client.taglib;

import com.brimeria.client.IItem;

/**
 * An interface that can be implemented by a tag mediator to give a tag mediator that
 * mediates with item tags.
 * @stereotype mediator
 */
public interface IItemTagMediator extends ITagMediator 
{
  /**
   * Get the current item from the mediator.
   */
  public IItem getItem(); 
  
}
