package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag Extra Information class for ItemBinaryTag
 * Provides the formKey scripting variable and validates the body attribute
 */

public class ItemBinaryTEI extends TagExtraInfo {

	
	/**
	 * Returns VariableInfo Array of scripting variables
	 * @param data TagData instance 
	 * @return VariableInfo Array of scripting variables
	 */
	public VariableInfo[] getVariableInfo(TagData data)  {
		// formKey is declared as a new String visible only inside the tag body. This matches the
		// page attribute ItemBinaryTag sets in doStartTag.
		VariableInfo formkey_info = new VariableInfo("formKey", "java.lang.String", true, VariableInfo.NESTED);
		VariableInfo[] vinfo_array = new VariableInfo[]{formkey_info};
		return vinfo_array;
	}

	/**
	 * validate the TagData instance
	 * careful to allow Runtime Attribute values
	 * @param data TagData instance
	 */
	public boolean isValid(TagData data) {
		// check the body attribute
		Object attributeObject = data.getAttribute("body");
		// Null means the attribute is absent, and REQUEST_TIME_VALUE means it is a runtime
		// expression that cannot be checked at translation. Both are accepted.
		if ((attributeObject == null) || (attributeObject == TagData.REQUEST_TIME_VALUE)) {
			// the variable couldn't be read now, so just pass it
			return true;
		}
		// now we know that the evaluation has occurred, cast to String if possible
		if (attributeObject instanceof String) {
			// For example "Default" passes and "none" fails page translation.
			return "default".equalsIgnoreCase((String)attributeObject);
		} else {
			return false;
		}
	}
}
