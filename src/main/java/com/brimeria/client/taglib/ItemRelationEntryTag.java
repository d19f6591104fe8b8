package com.brimeria.client.taglib;

/**
 * Represents the item set in an item relation.
 * The entry in the item relation is usually represented as formKey-formValue
 * pair in type specific form lists.
 * 
 */

public class ItemRelationEntryTag extends AbstractItemChildEntryTag {
	/**
	 * The name of this tag.
	 */
	private final static String TAG_NAME = "itemRelationEntry";

	String getTagName() {
		return TAG_NAME;
	}

	/**
	 * Items are aggregated within the an instance of itemRelations tag.
	 * 
	 * @return Returns instances of
	 *         <code>com.brimeria.client.taglib.ItemRelationsTag</code>
	 */
	Class getParentClass() {
		// The class of the enclosing relations tag, not an instance of it.
		return ItemRelationsTag.class;
	}
}
