package com.brimeria.client.taglib;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.datatypes.ViewData;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Basic common interface for site hierarchies that may be site hosts or just hierarchy point containers.
 */
public interface IPossibleAttachPoint 
{
  /**
   * Is this a host or container only hierarchy?
   */
  public boolean isHost() throws ResourceException, AuthorizationException;
  
  /**
   * Get the associated item if the attachpoint is an item attach point otherwise return NULL
   */
  public IItem getItem() throws ResourceException, AuthorizationException;
  
  /**
   * Get the host if the attachpoint is a host attach point otherwise return NULL
   */
  public IHost getHost() throws ResourceException, AuthorizationException;
  
  /**
   * Is the site part of the current branch of the hierarchy.
   */
  public boolean isSelected() throws ResourceException, AuthorizationException;
  
  /**
   * Is this attach point mandatory.
   * @return true if mandatory otherwise false
   */
  public boolean isMandatory() throws ResourceException, AuthorizationException;
  
  /**
   * Is this attach point the primary attachpoint.
   * @return true if site is primary otherwise false
   */
  public boolean isPrimary() throws ResourceException, AuthorizationException;
  
  /**
   * Can this host be primary.
   */
  public boolean canBePrimary() throws ResourceException, AuthorizationException;
  
  /**
   * Get the name of this attachpoint.
   * @return the name of the attachpoint 
   */
  public String getName() throws ResourceException, AuthorizationException;
  
  /**
   * Returns a path to this item.
   */
  public String getPath() throws ResourceException, AuthorizationException;
  
  /**
   * Return site URL for this attach point.
   */
  public String getUrl() throws ResourceException, AuthorizationException;
  
  /**
   * get the hierarchy_view for this point in the hierarchy.
   * @return the hierarchy_view for this point in the hierarchy
   */
  public ViewData getView() throws ResourceException, AuthorizationException;
  
  /**
   * Get the level of one the attachpoint, in the current hierarchy
   * @return the level of the attachpoint
   */
  public int getLevel() throws ResourceException, AuthorizationException;
  
  /**
   * Can this attachpoint be selected
   * @return true if selectable otherwise false
   */
  public boolean isViewSelectable() throws ResourceException, AuthorizationException;
  
  /**
   * Get a string value suitable for using this value in a select, will return either the name or the visible name.
   */
  public String getSelectValue() throws ResourceException, AuthorizationException;
    
  /** 
   * Get value that will include the "primary" tag if the item is a primary node.
   */
  public String getPrimaryValue() throws ResourceException, AuthorizationException;

  /**
   * Get the name that will be used as a key when storing forms for the selected item in this attach point.
   */
  public String getViewFormKey() throws ResourceException, AuthorizationException;
}
