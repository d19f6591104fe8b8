package com.brimeria.client.taglib;

import com.brimeria.client.IType;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Formats IType instance. 
 * Uses anonymous inner classes to encapsulate the getting methods for all
 * properties in the instance.
 */
public class ItemChildTypeFormat extends MsFormat {
	
	// TagImpl instance
	private AbstractItemChildTag m_parent;
	/**
	 * Constructor
	 * @param theTemplate Template to be used for formatting data handed to the format instance
	 * @param parent Tag which called this format
	 */
	public ItemChildTypeFormat(String theTemplate, AbstractItemChildTag parent) {
		super(theTemplate);
		m_parent = parent;
	}

	/**
	 * @see MsFormat#getPlaceHolderDefinition()
	 */
	@Override
	public IGetObjectProperty[] getPlaceHolderDefinition() {
		// IGetObjectProperty for name property
		IGetObjectProperty prop_type_name = new IGetObjectProperty() {
			public String getName() {
				return "typeName";
			}
			
			// obj must be an IType. It is cast without a null check.
			public Object get(Object obj)  throws ResourceException, AuthorizationException    {
				IType itype = (IType)obj;
				return itype.getName();
			}
		};
		// IGetObjectProperty for key property
		IGetObjectProperty prop_form_key = new IGetObjectProperty() {
			public String getName() {
				return "formKey";
			}
			public Object get(Object obj)  throws ResourceException, AuthorizationException	{
				// cast it
				IType itype = (IType)obj;
				TypeKey typekey = itype.getKey();
				// The parent's prefix is prepended to the key text, so prefix "p" and key text "k"
				// give "pk".
				return m_parent.getFormKeyPrefix() + typekey.toString();
			}
		};
		// wrap them in the definitions
		return new IGetObjectProperty[] {prop_type_name, prop_form_key};
	}		
}
