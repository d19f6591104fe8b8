package com.brimeria.client.taglib;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * An interface that takes care of the tag colleague role in a mediator pattern. Implementors
 * of tag handlers that work with the tag mediator can implement this interface on their 
 * tag handler, to allow it to plug in to a tag mediator.
 */
public interface ITagColleague 
{
  /**
   * Set the mediator for this colleague.
   * @param mediator the mediator interconnecting all the tag handlers.
   */
  public void setMediator( ITagMediator mediator );
  
  /**
   * Build any markup on the connected tag.
   */
  public String buildMarkup() throws JspException;
  
  /**
   * Takes care of any form submission needs to account for a submit action from the user.
   * @param request The request that is being processed.
   * @return true if the tag has processed the submission and can respond, false if it hasn't found
   *              anything to process.
   */
  public boolean processSubmission(HttpServletRequest request) throws JspException;
  
}
