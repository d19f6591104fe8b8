/*
 * Represents a host as one entry in the same candidate list as item attach points. It has no item,
 * and it is never primary, mandatory, selected or view-selectable. Its level is 0, its path is "-"
 * and its URL is empty. Its form-value getters return a markup fragment instead of a key.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.datatypes.ViewData;
import com.brimeria.general.Assert;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.Serializable;

class PotentialHostAttachPoint implements IPossibleAttachPoint, Serializable {
	
	public PotentialHostAttachPoint(IHost host, ViewData view) {
		Assert.argNotNull(host, "null host supplied");
		Assert.argNotNull(view, "null view supplied");
		
		m_host = host;
		m_view = view;
	}

	public boolean isHost() {
		return true;
	}

	public IItem getItem() {
		return null;
	}

	public IHost getHost() {
		return m_host;
	}

	public boolean canBePrimary() {
		return false;
	}

	public String getName() throws ResourceException, AuthorizationException {
		return m_host.getName();
	}

	public String getPath() {
		return "-";
	}

	public String getUrl() throws ResourceException, AuthorizationException {
		return "";
	}

	public ViewData getView() {
		return m_view;
	}

	public int getLevel() {
		return 0;
	}

	public boolean isMandatory() {
		return false;
	}

	public boolean isPrimary() {
		return false;
	}

	public boolean isSelected() {
		return false;
	}

	public boolean isViewSelectable() {
		return false;
	}

	/**
	 * Starts with a quote and ends with an open quoted attribute, so that when placed inside an
	 * attribute value it disables the control and shows bold error text.
	 */
	private static final String HTML_ERROR_MARKER = "false\" disabled><b>Error! Cannot select hosts here" + //$NON-NLS-1$
		"</b><div \""; //$NON-NLS-1$
	
	public String getSelectValue() {
		return HTML_ERROR_MARKER;
	}
	
	public String getPrimaryValue() {
		return HTML_ERROR_MARKER;
	}
	
	public String getViewFormKey() {
		return HTML_ERROR_MARKER;
	}
	
	// PRIVATE
	
	private final IHost m_host;
	private ViewData m_view;
}
