package com.brimeria.client.taglib;

import com.brimeria.client.IItem;

/**
 * This wrapper is being used while the framework collects entered metadata
 * values and to hand over the values to the page context for later use. This
 * instance will also be accessible from the
 * <code>&lt;mcl:MetaValidationException&gt;</code> object. The framework
 * collects such exceptions in a hashtable that will be passed among the
 * metadata tags only and takes it out of the current session.
 */
public class ItemMetadataWrapper {
	public static final int		ITEM_FULLNAME           = 1;
	public static final int		ITEM_SIMPLENAME         = 2;
	public static final int		ITEM_COMMENT            = 3;
	public static final int		ITEM_THREADABLE         = 4;
	public static final int		ITEM_COLLECTION         = 5;
	public static final int		ITEM_SIGNOFF_DATE       = 6;
	public static final int		ITEM_LOCALE             = 7;
	/**
	 * Static and not final. The initializer below reads it at construction, so a change affects
	 * only wrappers created afterwards.
	 */
	public static int			DEFAULT_MAX_LENGTH      = 128;
	public  int					maxlength           = DEFAULT_MAX_LENGTH;
	public  String				value               = null;
	public  String				fieldName           = null;
	int							m_MetaField			  = 0;
	IItem						m_Item				= null;
	/**
	 * Starts as "", never null, until setErrorStatus replaces it.
	 */
	String 						error 				= "";

	/**
	 * Assigns the field and item and the field name and maximum length
	 * matching the field.
	 * 
	 * @param theField
	 *            One of the above listed constants for the item meta data.
	 * @param theItem  The item.
	 */
	ItemMetadataWrapper(int theField, IItem theItem) {
		m_MetaField = theField;
		m_Item = theItem;
		// Field initializers have already run, so maxlength is 128 here. Only simplename lowers it
		// to 32.
		assignValues(theField);
	}
	
	
	void assignValues(int theField) {
		switch (theField) {
			case (ITEM_FULLNAME):
				fieldName = "fullname";
				break;
			case (ITEM_SIMPLENAME):
				fieldName = "simplename";
				maxlength = 32;
				break;
			case (ITEM_COMMENT):
				fieldName = "comment";
				break;
			case (ITEM_THREADABLE):
				fieldName = "threadable";
				break;
			case (ITEM_COLLECTION):
				fieldName = "collection";
				break;
			case (ITEM_SIGNOFF_DATE):
				fieldName = "signoff_date";
				break;
			case (ITEM_LOCALE):
				fieldName = "locale";
				break;
			// An unknown field leaves fieldName null and maxlength at the default.
			default:
				break;
		}
	}
	
	int getMetaField () {
		return m_MetaField;
	}
	
	/**
	 * Does not rerun assignValues, so fieldName and maxlength keep the values of the constructor's
	 * field.
	 */
	void setMetaField (int theField) {
		m_MetaField = theField;
	}
	
	void setErrorStatus (String aError) {
		error = aError;
	}
	
	void setValue (String aValue) {
		value = aValue;
	}
}
