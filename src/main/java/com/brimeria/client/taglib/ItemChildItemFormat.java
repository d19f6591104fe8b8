package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Formats ItemChildCC Item entry. 
 * Uses anonymous inner classes to encapsulate the getting methods for all
 * properties in the instance.
 */
public class ItemChildItemFormat extends MsFormat  {
	// TagImpl instance needed for isSelected(IItem item) method
	private AbstractItemChildEntryTag m_parent;

	/**
	 * Constructor
	 * @param theTemplate Template to be used for formatting data handed to the format instance
	 * @param parent Tag which called this format
	 */
	public ItemChildItemFormat(String theTemplate, AbstractItemChildEntryTag parent) {
		super(theTemplate);
		m_parent = parent;
	}
		
	/**
	 * Returns IGetObjectProperty[] defining all the placeholders used in the output element template.
	 * Each IGetObjectProperty instance gets one Object passed to it (from the value passed to the
	 * <code>format(Object)</code> method).
	 */
	@Override
	public IGetObjectProperty[] getPlaceHolderDefinition() {
		// IGetObjectProperty for key property
		IGetObjectProperty prop_form_value = new IGetObjectProperty() {
			public String getName() {
				return "formValue";
			}
			// Unlike itemName, this expects a non-null IItem and renders its key as text.
			public Object get(Object obj)  throws ResourceException, AuthorizationException	{
				// cast it
				IItem iitem = (IItem)obj;
				ItemKey itemkey = iitem.getKey();
				return itemkey.toString();
			}
		};
		// IGetObjectProperty for name property
		IGetObjectProperty prop_item_name = new IGetObjectProperty() {
			public String getName() {
				return "itemName";
			}
			public Object get(Object obj)  throws ResourceException, AuthorizationException	{
				// handle nulls
				if (obj == null) {
					// A null item renders as an empty name rather than failing.
					return "";
				} else {
					IItem iitem = (IItem)obj;
					return iitem.getFullName();
				}
			}
		};
		// IGetObjectProperty for selected property
		IGetObjectProperty prop_selected = new IGetObjectProperty() {
			public String getName() {
				return "selected";
			}
			public Object get(Object obj)  throws ResourceException, AuthorizationException	{
				// use the configured selected marker, falling back to SELECTED
				String selectedOutput = Defaults.getPart("ItemChildItemFormat", "selected");
				if ((selectedOutput == null) || (selectedOutput.length() == 0)) {
					selectedOutput = "SELECTED";
				}
				IItem iitem = (IItem)obj;
				// The parent tag decides selection, and unselected items render an empty string.
				if (m_parent.isSelected(iitem)) {
					return selectedOutput;
				} else {
					return "";
				}
			}
		};
		// wrap them in the definitions
		return new IGetObjectProperty[] {prop_form_value, prop_selected, prop_item_name};
	}		
}
