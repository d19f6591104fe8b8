package com.brimeria.client.taglib;

import com.brimeria.client.IUser;

/**
 * An interface that can be implemented by a tag mediator to give a tag mediator that
 * mediates with user tags.
 */
public interface IUserTagMediator extends ITagMediator
{
  /**
   * get the user object from the mediator.
   */
  public IUser getUser() ; 
  
}
