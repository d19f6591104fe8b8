/*
 * Formats the default searchFields markup against a SearchFieldsTag. The outer pattern's iteration
 * placeholder asks the tag to format each field group, and at that level formKey and fieldname
 * come from the FieldGroup being formatted, giving its id string and display name. The same three
 * placeholders are offered at both levels, and the tag chooses which pattern each level uses.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

public class SearchFieldsTagFormat extends MsFormat {

	private SearchFieldsTag m_tag;
    
	public SearchFieldsTagFormat(String thePattern, SearchFieldsTag theTag){
		super(thePattern);
		m_tag = theTag;
	}

	public IGetObjectProperty[] getPlaceHolderDefinition(){
	
		// -----------------------------------------------------------------
		//  iteration
		// -----------------------------------------------------------------
		
		IGetObjectProperty getIteration = new IGetObjectProperty() {
			public String getName() { return "iteration"; }
			
			public Object get(Object obj)
				 throws ResourceException,
				     AuthorizationException,
				     JspException
			{
				
				// Ignores the formatted object and returns the tag's per-group output, which uses
				// this same class with the iteration pattern.
				return m_tag.doDefaultBody();
			}
		};
	
		// -----------------------------------------------------------------
		//  formKey
		// -----------------------------------------------------------------
		
		IGetObjectProperty formKey = new IGetObjectProperty() {
			public String getName() { return "formKey"; }
			public Object get(Object obj) throws ResourceException,AuthorizationException 
			{
				// Valid only when a FieldGroup is the formatted object, as in the tag's per-group
				// iteration.
				SearchFieldsTag.FieldGroup field_group = (SearchFieldsTag.FieldGroup) obj;			
				return field_group.getFieldIdString();
			}
		};
		
	
		// -----------------------------------------------------------------
		//  fieldname
		// -----------------------------------------------------------------
		
		IGetObjectProperty getFieldName = new IGetObjectProperty() {
			public String getName() { return "fieldname"; }
			public Object get(Object obj) throws ResourceException,AuthorizationException 
			{				
				SearchFieldsTag.FieldGroup field_group = (SearchFieldsTag.FieldGroup) obj;
				
				return field_group.getDisplayName();
			}
		};

		return new IGetObjectProperty[] {
			getIteration, formKey, getFieldName
		};
	} // end getPlaceHolderDefinition
	
}
