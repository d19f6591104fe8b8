/*
 * Declares the scripting variable for the item history tag: an ItemVersionData named by the tag
 * id.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemHistoryTEI extends SimpleUseTEI
{
	/**
	 * @see com.brimeria.client.taglib.SimpleUseTEI#getIdClassName()
	 */
	protected String getIdClassName()
	{
		return "com.brimeria.datatypes.ItemVersionData";
	}

	/**
	 * @see com.brimeria.client.taglib.SimpleUseTEI#getVariableInfo(TagData)
	 */
	public VariableInfo[] getVariableInfo(TagData td)
	{
		String varName = td.getId();
		// Without an id the tag declares no variable.
		if (varName == null)
		{
			return new VariableInfo[] {};
		}

		// The variable is declared with NESTED scope, so it exists only between the start and end
		// tags.
		VariableInfo[] result =
			{
				new VariableInfo(
				varName,
				getIdClassName(),
				true,
				getIdScope()) };
		return result;
	}

	/**
	 * @return 0 (NESTED)
	 */
	protected int getIdScope() {
		return VariableInfo.NESTED;
	}
}
