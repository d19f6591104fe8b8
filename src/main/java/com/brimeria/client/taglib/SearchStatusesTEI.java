package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * For each <tt>Status</tt> object on the specified Site, {@code searchStatuses} 
 * iterates through it's content and evaluates it with a temporary local variable 
 * containing the current <tt>Status</tt>. The content of the tag can access 
 * this locally scoped variable, provided the variable is given an 
 * <tt>id</tt> attribute via the tag: <br />
 * {@code <ms:searchStatuses id="status"> }<i>Content can use "status"...</i>
 * 
 * @see com.brimeria.client.IStatus
 * @see javax.servlet.jsp.tagext.VariableInfo
 * 
 */
public class SearchStatusesTEI
extends
	TagExtraInfo {
	/*
	 * The format param for the envelope
	 */
	private static final String FORM_KEY = "formKey";

	/**
	 * @return the class-type of the <i>id</i> attribute of {@code <ms:searchStatuses>}
	 */
	private String getIdClassName() {
		return "com.brimeria.client.IStatus";
	}

	/**
	 * @return the scope of the <i>id</i> attribute of {@code <ms:searchStatuses>}
	 */
	private int getIdScope() {
		return VariableInfo.NESTED;
	}

	/**
	 * Override of {@code getVariableInfo} for meta data for the
	 * associated {@link SearchStatusesTag}.
	 * 
	 * @param td
	 * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(TagData)
	 */
	public VariableInfo[] getVariableInfo(TagData td) {
		// Without an id attribute no scripting variable is declared, so the body has no name for
		// the current status.
		String varName = td.getId();
		if (varName == null)
			return new VariableInfo[0];

		String className = getIdClassName();

		// The variable is declared new and NESTED, so it is visible only inside the tag body. This
		// matches the page attribute that the tag sets once per status.
		VariableInfo info =
			new VariableInfo(varName, className, true, getIdScope());

		VariableInfo[] result = new VariableInfo[] { info };
		return result;
	}
}
