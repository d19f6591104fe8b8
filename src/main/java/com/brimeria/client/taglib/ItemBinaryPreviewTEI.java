/*
 * Declares four String scripting variables, initJS, updateJavascript, inWindowJS and onErrorJS,
 * for the binary preview tag. Each one is declared new and NESTED, so it is visible only between
 * the tag's start and end.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemBinaryPreviewTEI extends TagExtraInfo {
    public javax.servlet.jsp.tagext.VariableInfo[] getVariableInfo( javax.servlet.jsp.tagext.TagData data ){
        // The true flag declares a new variable rather than reusing an existing page variable of
        // the same name.
        javax.servlet.jsp.tagext.VariableInfo init =new javax.servlet.jsp.tagext.VariableInfo("initJS", "java.lang.String",true,javax.servlet.jsp.tagext.VariableInfo.NESTED);
        javax.servlet.jsp.tagext.VariableInfo update =new javax.servlet.jsp.tagext.VariableInfo("updateJavascript", "java.lang.String",true,javax.servlet.jsp.tagext.VariableInfo.NESTED);
        javax.servlet.jsp.tagext.VariableInfo window =new javax.servlet.jsp.tagext.VariableInfo("inWindowJS", "java.lang.String",true,javax.servlet.jsp.tagext.VariableInfo.NESTED);
        javax.servlet.jsp.tagext.VariableInfo error =new javax.servlet.jsp.tagext.VariableInfo("onErrorJS", "java.lang.String",true,javax.servlet.jsp.tagext.VariableInfo.NESTED);
        VariableInfo[] infos={init,update,window,error};
        return infos;
    }
}
