package com.brimeria.client.taglib;

import javax.servlet.http.HttpSession;

/**
 * A basic interface that can be implemented by a tag mediator to give a tag mediator that
 * doesn't know what type of tags it is working with.
 * @stereotype mediator
 */
public interface ITagMediator 
{
  /**
   * Register a tag handler with the mediator. This is so it will be included and called back
   * when necessary. The colleague will be added and associated.
   * @param colleague the tag handler to register
   */
  public void registerTag( ITagColleague colleague );
  
  //! Verb id that represents an add function 
  public final static int ADD = 0;
 
  //! Verb id that represents an edit function 
  public final static int EDIT = 1;

  //! Verb id that represents a view function 
  public final static int DISPLAY = 2;
 
  //! Verb id that represents a search function 
  public final static int SEARCH = 3;
 
  /**
   * A class nested in an interface is implicitly public and static. It is reachable as
   * ITagMediator.Class1 and holds no reference to any mediator instance.
   */
  class Class1 
  {

  }
  
  /**
   * Get the integer representation of the verb handled by this mediator.
   */
  public int getVerbId();
  
  /**
   * Get the session that has been contained within the tag.
   */
  public HttpSession getSession();
  
}
