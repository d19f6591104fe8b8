/*
 * Names IGist as the class of the tag's id scripting variable.
 */
package com.brimeria.client.taglib;

public class ItemGistsTEI extends NestedUseTEI
{
	/**
	 * @see com.brimeria.client.taglib.NestedUseTEI#getIdClassName()
	 */
	protected String getIdClassName() {
		return "com.brimeria.client.IGist";
	}

}
