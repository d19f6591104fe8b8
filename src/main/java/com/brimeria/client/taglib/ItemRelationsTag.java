/*
 * Supplies the relation-specific pieces that AbstractItemChildTag works with: the tag and child
 * tag names, the form keys, and the calls that read and change the target item's related items.
 * The offered child types come from the target item's type, the current children are the item's
 * relation links, and adding or removing a child delegates to the target item's related-item
 * methods.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.client.IType;

public class ItemRelationsTag extends AbstractItemChildTag {
	private static final String TAG_NAME = "itemRelations";

	private static final String CHILD_TAG_NAME = "itemRelationEntry";

	/**
	 * The FormKey for the filter on the type list
	 */
	private static final String ITEM_RELATIONS_FILTER_NAME = "itemrelations_typefilter_variablename";

	/**
	 * The "base" for all text field names on this page.
	 */
	private static final String FORM_KEY_PREFIX = "item_relatedtype_";

	@Override
	String getTagName() {
		return TAG_NAME;
	}

	@Override
	String getChildTagName() {
		return CHILD_TAG_NAME;
	}

	@Override
	String getTypeFilterFormKey() {
		return ITEM_RELATIONS_FILTER_NAME;
	}

	@Override
	String getFormKeyPrefix() {
		return FORM_KEY_PREFIX;
	}

	@Override
	IType[] getChildTypes() throws com.brimeria.general.AuthorizationException,
			com.brimeria.general.ResourceException {
		// Reads the related types from the item's type rather than from the item itself, so the
		// result depends only on which type the target item has.
		return getTargetItem().getType().getRelatedTypes();
	}

	@Override
	ILink[] getCurrentChildren() throws com.brimeria.general.AuthorizationException,
			com.brimeria.general.ResourceException {
		// Returns links rather than items, while removeChild and addChild take the item itself.
		return getTargetItem().getRelations();
	}

	@Override
	void removeChild(IItem child) throws com.brimeria.general.AuthorizationException,
			com.brimeria.general.ResourceException, com.brimeria.general.LockException {
		getTargetItem().removeRelatedItem(child);
	}

	@Override
	void addChild(IItem child) throws com.brimeria.general.AuthorizationException,
			com.brimeria.general.ResourceException, com.brimeria.general.LockException {
		getTargetItem().addRelatedItem(child);
	}
}
