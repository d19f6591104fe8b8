/*
 * Wraps an item, with an optional attach point and an optional existing link, as one candidate in
 * a list of possible attach points. Its flags depend on which of these are present: a link marks
 * it selected and decides whether it is primary, while the attach point supplies the mandatory,
 * primary and fixed-view settings. Its name, path, URL and form values all come from the item.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IAttachPoint;
import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.datatypes.ViewData;
import com.brimeria.general.Assert;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.Serializable;

class PotentialAttachPoint implements IPossibleAttachPoint, Serializable {

	public PotentialAttachPoint(
		IItem item,
		IAttachPoint ap,
		ILink link,
		ViewData view,
		boolean mandatoryPrimaryExists,
		int level) {
		Assert.argNotNull(item, "null item supplied");
		Assert.argNotNull(view, "null view supplied");
		m_item = item;
		m_attachPoint = ap;
		m_link = link;
		m_view = view;
		m_mandatoryPrimaryExists = mandatoryPrimaryExists;
		m_level = level;
	}

	public boolean isHost() {
		return false;
	}

	public IItem getItem() {
		return m_item;
	}

	public IHost getHost() {
		return null;
	}

	public boolean canBePrimary() throws ResourceException, AuthorizationException {
		// An attach point flagged primary can always be primary. Otherwise it can be primary only
		// while no mandatory primary exists, so with no attach point and mandatoryPrimaryExists
		// true the result is false.
		if (m_attachPoint != null && m_attachPoint.isPrimary()) {
			return true;
		}
		return m_mandatoryPrimaryExists == false;
	}

	public String getName() throws ResourceException, AuthorizationException {
		return m_item.getFullName();
	}

	public String getPath() throws ResourceException, AuthorizationException {
		return m_item.getPath();
	}

	public String getUrl() throws ResourceException, AuthorizationException {
		return m_item.getUrl();
	}

	public ViewData getView() {
		return m_view;
	}

	public int getLevel() {
		return m_level;
	}

	public boolean isMandatory() throws ResourceException, AuthorizationException {
		return m_attachPoint != null && m_attachPoint.isMandatory();
	}

	public boolean isPrimary() throws ResourceException, AuthorizationException {
		// An existing link overrides the attach point's own primary flag.
		if (m_link != null) {
			// link type id 0 denotes a primary link
			return m_link.getLinkTypeId() == 0;
		} else {
			return m_attachPoint != null && m_attachPoint.isPrimary();
		}
	}

	public boolean isSelected() throws ResourceException, AuthorizationException {
		// Mandatory attach points count as selected even before any link exists.
		return m_link != null || isMandatory();
	}

	public boolean isViewSelectable() throws ResourceException, AuthorizationException {
		// The view can be chosen unless the attach point fixes a view key; with no attach point it
		// can always be chosen.
		return m_attachPoint == null || m_attachPoint.getViewKey() == null;
	}

	public String getSelectValue() throws ResourceException, AuthorizationException {
		return m_item.getKey().toString();
	}

	public String getPrimaryValue() throws ResourceException, AuthorizationException {
		return getSelectValue();
	}

	/**
	 * Prefixes the string form of the item key, so each item gets its own form field.
	 */
	public String getViewFormKey() throws ResourceException, AuthorizationException {
		return "apView-" + m_item.getKey();
	}

	// PRIVATE
	private final IItem m_item;
	/**
	 * May be null, and every use checks for null first.
	 */
	private final IAttachPoint m_attachPoint;
	private final ViewData m_view;
	private final ILink m_link;
	private final int m_level;
	private final boolean m_mandatoryPrimaryExists;
}
