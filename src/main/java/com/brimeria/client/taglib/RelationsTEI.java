package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;

/**
 * Compile time parser for the relations tags. Adds a variable of IItem or ILink
 * depending on whether the tag is returning the related items or related links 
 * @see MaeUseTEI
 */
public class RelationsTEI extends NestedUseTEI {
    
	  /**
	   * Returns the variable class used for items
	   * @see com.brimeria.client.taglib.SimpleUseTEI#getIdClassName()
	   */
	  protected String getIdClassName() {
	      // Declares the nested variable as IItem; getIdLinkClassName gives the ILink class name
	      // for when links are returned.
	      return IItem.class.getName();
	  }

	  /**
	   * Returns the variable class used for links
	   * @see com.brimeria.client.taglib.SimpleUseTEI#getIdClassName()
	   */
	  protected String getIdLinkClassName() {
	      return ILink.class.getName();
	  }
}
