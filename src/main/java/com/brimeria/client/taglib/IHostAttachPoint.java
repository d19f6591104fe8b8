package com.brimeria.client.taglib;

import com.brimeria.client.IHost;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * An interface for an attach point that is used as a host only
 */
public interface IHostAttachPoint 
{
  /**
   * Is this a select branches class.
   * @return true if select branches attachment otherwise false
   */
  public boolean isBranchesSelector();
  
  /**
   * Get the actual host site.
   * @return the host that this attachpoint points to.
   */
  public IHost getHost() throws ResourceException, AuthorizationException;
  
  /**
   * Has this attach point been selected or not.
   */
  public boolean isSelected() throws ResourceException, AuthorizationException;
  
  /**
   * Get the name of this host attach point.
   */
  public String getName() throws ResourceException, AuthorizationException;
    
  /**
   * Is this attach point a root one - e.g. no parent.
   */
  public boolean isRoot() throws ResourceException, AuthorizationException;
  
  /**
   * Get the name of a view that can be used to display this hierarchy attach
   * point.
   */
  public String getViewName() throws ResourceException, AuthorizationException;
  
  /** Get value for select widget, in the case of host attach points this may be a special value */
  String getSelectValue() throws AuthorizationException, ResourceException;
  
  /** Get value for root info for host */
  String getRootValue() throws AuthorizationException, ResourceException;
}
