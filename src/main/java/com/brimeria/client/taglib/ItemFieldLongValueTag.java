package com.brimeria.client.taglib;

/**
 * Processes&nbsp;a&nbsp;<code&gt;ITEMFIELD&lt;&#47;code&gt; Leaf&nbsp;field holding a long value.
 *
 * @see com.brimeria.client.taglib.ItemFieldTag
 */

public class ItemFieldLongValueTag extends ItemFieldPartTag  {

  //**********************Constants****************************

	public static final String TAGNAME = "itemFieldLongValue";

// ************************* Getter methods *****************************************
  	/**
	 * Retrieves the tag name
	 *
	 * @return	The ID of the tag name
	 *
	 * @see		com.brimeria.client.taglib.ItemFieldTag#getTagName
	 */
	@Override
	public String getTagName() { return TAGNAME; }

}
