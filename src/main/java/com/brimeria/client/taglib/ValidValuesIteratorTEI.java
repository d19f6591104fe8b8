package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Extra Info class for the fieldValidValuesIterator Tag.
 */
public class ValidValuesIteratorTEI extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo(TagData td)
    {
        VariableInfo[] result = new VariableInfo[2];

		// These names and types must match the attributes ValidValuesIteratorTag puts in the page
		// context.
		result[0] = new VariableInfo("selected", 
									 "java.lang.Boolean",
									 true, 
									 getIdScope());
  
		result[1] = new VariableInfo("validValueName", 
									 "java.lang.String",
									 true, 
									 getIdScope());
        
		return result;
    }


	/** 
	 *<pre>
	 * Returns id scope. 
	 *</pre>
	 *@return id scope.
	 */
	protected int getIdScope()
	{
		// NESTED: the variables exist only between the start and end tags.
		return VariableInfo.NESTED;
	}

}
