/*
 * Supplies the placeholders that a gist display pattern can use: fieldname, gistString and
 * gistScope. Each one reads one property of the IGist passed in. getPlaceHolderDefinition builds
 * the three accessors and keeps the array in m_Gets.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.IGist;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

//SUPPRESS CHECKSTYLE JavadocPackage
public class ItemGistsFormat extends MsFormat {

	IGetObjectProperty[]	m_Gets = null;

	/**
	 * Constructor for ItemGistsFormat.
	 * @param thePattern the format pattern
	 */
	public ItemGistsFormat(String thePattern) {
		super(thePattern);
	}

    public IGetObjectProperty[] getPlaceHolderDefinition() {
		IGetObjectProperty partFieldNamePlaceHolder = new IGetObjectProperty() {
				public String getName() {
					return "fieldname";
  				}

  				public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
  					IFieldDef fd= ((IGist)obj).getFieldDefinition();
					// A gist without a field definition yields an empty field name instead of
					// failing.
					return fd==null?"":fd.getFullName();
  				}
			};

		IGetObjectProperty partGistPlaceHolder = new IGetObjectProperty() {
				public String getName() {
					return "gistString";
  				}

  				public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
					return ((IGist) obj).getGist();
				}
			};
      
		IGetObjectProperty partGistScopePlaceHolder = new IGetObjectProperty() {
				public String getName() {
					return "gistScope";
				}

				public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
					// The scope codes match ItemGistsTag.setGistScope: 2 is field and 1 is name.
					// Any other code, such as 4 for free, is labelled Free Gist.
					int scope = ((IGist) obj).getScope();
					if (scope == 2)
						return "Field Gist";
					
					if (scope == 1)
						return "Name Gist";

					return "Free Gist";
				}
			};
      
		m_Gets = new IGetObjectProperty[] {
			partFieldNamePlaceHolder, partGistPlaceHolder, partGistScopePlaceHolder};
			
		return m_Gets;
    }
    
}
