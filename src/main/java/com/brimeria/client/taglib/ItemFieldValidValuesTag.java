/*
 * Renders a field's valid values by handing default body building to a ValidValuesIteratorTag.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.JspException;

public class ItemFieldValidValuesTag extends ItemFieldPartTag
{

    public static final String TAGNAME = "itemFieldValidValues";        
    
    public String getTagName(){
        return ItemFieldValidValuesTag.TAGNAME;
    }
    
    /**
     * Replaces the base lookup of a configured default body: the iterator builds the value markup
     * for this tag, and when requested the start and end envelopes are placeholder-formatted
     * separately and placed around it.
     */
    protected String getEvaluatedDefault(boolean includeEnvelope) throws JspException
    {
  
        String defaultBody = null;
        String combined = null;
        String result = null;
        String startEnvelope = null;
        String endEnvelope = null;
        String processedDefault = null;
 
        ValidValuesIteratorTag valueIterator = new ValidValuesIteratorTag();
        valueIterator.setPageContext(pageContext);
        processedDefault = valueIterator.buildDefaultMarkup(this);
       
        if (includeEnvelope){
	        startEnvelope = formatMarkupForPlaceholders(getStartEnvelope(getTagName()));
	        endEnvelope = formatMarkupForPlaceholders(getEndEnvelope(getTagName()));
        	result = startEnvelope + processedDefault + endEnvelope;
        } else {
        	result = processedDefault;		
        }

        return result;
    }
    
    
    
}
