package com.brimeria.client.taglib;

import com.brimeria.general.StringUtils;

/**
 * Processes&nbsp;a&nbsp;<code&gt;ITEMFIELD&lt;&#47;code&gt; Leaf&nbsp;field holding markup.
 *
 * @see com.brimeria.client.taglib.ItemFieldTag
 */

public class ItemFieldMarkupTag extends ItemFieldPartTag  {

  //**********************Constants****************************

	public static final String TAGNAME = "itemFieldMarkup";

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

	// escapes the markup for verb 1 unless a WYSIWYG editor mode is active
	@Override
	public String escapeFieldValue(String fieldValue) {
        // The request attribute "wysiwyg.mode" names the active editor mode, and a missing
        // attribute is treated as an empty string.
        String wysiwygMode = (String) pageContext.getRequest().getAttribute("wysiwyg.mode");

        if (wysiwygMode==null){
            wysiwygMode="";
        }

        // Only verb 1 escapes. Every other verb returns the markup unchanged.
        if (m_fieldsTag.getVerbId() == ITagMediator.EDIT
                && !"toolbar".equals(wysiwygMode)
                && !"shortcuts".equals(wysiwygMode)
                && !"mozilla".equals(wysiwygMode))
            return StringUtils.escapeHtml(fieldValue);
        return fieldValue;
    }

}
