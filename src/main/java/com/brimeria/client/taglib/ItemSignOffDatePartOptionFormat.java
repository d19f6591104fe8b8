/*
 * Defines the placeholders for one option of a date-part selector: formValue is the raw value,
 * name is its display text, and selected is the shared selected value. The name getter reads
 * m_Part at format time and shows a localised month name for MONTH or pads a one-digit minute with
 * a zero for MINUTE, so "7" becomes "07". setPart and setSelected therefore take effect on the
 * next format call.
 */
package com.brimeria.client.taglib;

import java.util.Hashtable;

public class ItemSignOffDatePartOptionFormat extends MsFormat {
	/**
	 * Compared against m_Part to pick how name is displayed; HOUR, DAY and YEAR all show the raw
	 * value.
	 */
	public static int DAY = 1;

	public static int MONTH = 2;

	public static int YEAR = 3;

	public static int HOUR = 4;

	public static int MINUTE = 5;

	int m_Part = 0;

	Hashtable m_Months = ItemSignOffDatePartTag.buildLocalisedMonths();

	String m_Selected = null;

	IGetObjectProperty[] m_Gets = null;

	public ItemSignOffDatePartOptionFormat(String thePattern) {
		super(thePattern);
	}

	void setSelected(String theValue) {
		m_Selected = theValue;
	}

	void setPart(int thePart) {
		m_Part = thePart;
	}

	@Override
	public IGetObjectProperty[] getPlaceHolderDefinition() {

		IGetObjectProperty prop_value = new IGetObjectProperty() {
			public String getName() {
				return "formValue";
			}

			public Object get(Object obj) throws com.brimeria.general.ResourceException,
					com.brimeria.general.AuthorizationException {
				return (String) obj;
			}
		};

		IGetObjectProperty prop_name = new IGetObjectProperty() {
			public String getName() {
				return "name";
			}

			public Object get(Object obj) throws com.brimeria.general.ResourceException,
					com.brimeria.general.AuthorizationException {

				if (m_Part == MONTH) {
					// Hashtable.get returns null for a value missing from the month table, so that
					// option gets no month name.
					return m_Months.get((String) obj);
				} else if (m_Part == MINUTE) {
					String minute = (String) obj;
					if (minute.length() == 1)
						return "0" + minute;
					else
						return minute;
				}
				return (String) obj;
			}
		};

		IGetObjectProperty prop_selected = new IGetObjectProperty() {
			public String getName() {
				return "selected";
			}

			public Object get(Object obj) throws com.brimeria.general.ResourceException,
					com.brimeria.general.AuthorizationException {
				// Ignores the option value and returns the same value for every option.
				return m_Selected;
			}
		};

		// Also kept in m_Gets, replaced on each call.
		m_Gets = new IGetObjectProperty[] { prop_name, prop_value, prop_selected };
		return m_Gets;
	}
}
