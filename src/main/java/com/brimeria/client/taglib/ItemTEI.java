/*
 * Declares the scripting variables for an item tag. getVariableInfo always declares three nested
 * variables: isUserErrorPage as a Boolean, and submitKey and cancelKey as Strings. When the tag
 * has an id attribute, it puts first a variable of that name typed as IItem. That variable's scope
 * comes from getIdScope, which is AT_BEGIN here.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The TEI class for an itemTag.
 */
public class ItemTEI extends SimpleUseTEI {

	protected String getIdClassName(){
		return "com.brimeria.client.IItem";
	}
		
	public VariableInfo[] getVariableInfo(TagData tagdata){
		String idAttributeValue=tagdata.getId();

		VariableInfo isUserErrorPage = new VariableInfo(
			"isUserErrorPage",
			"java.lang.Boolean",
			true,
			VariableInfo.NESTED);
		
		VariableInfo submitKey=new VariableInfo("submitKey","java.lang.String",true,VariableInfo.NESTED);
		VariableInfo cancelKey=new VariableInfo("cancelKey","java.lang.String",true,VariableInfo.NESTED);
		
		VariableInfo info[];
		if(idAttributeValue!=null){
			VariableInfo id=new VariableInfo(idAttributeValue,getIdClassName(),true,getIdScope());
			info=new VariableInfo[]{id,isUserErrorPage,submitKey,cancelKey};
		}else{
			info=new VariableInfo[]{isUserErrorPage,submitKey,cancelKey};
		}
		
		return info;
	}


	protected int getIdScope() {
		return VariableInfo.AT_BEGIN;
	}

}
