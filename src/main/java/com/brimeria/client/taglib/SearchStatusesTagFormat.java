package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * A class containing the {@link java.text.Format Format} implementation
 * and {@code getPlaceholderDefinition()} method for the {@link
 * SearchStatusesTag}.
 * 
 */
public class SearchStatusesTagFormat extends MsFormat {

	// Attributes ------------------------------------------------------------

	private SearchStatusesTag m_tag;

	// Constructors ----------------------------------------------------------

	/**
	 * <p>Creates a new instance of
	 * {@link com.brimeria.client.taglib.SearchStatusesTagFormat}.
	 * </p>
	 */
	public SearchStatusesTagFormat(
		String thePattern,
		SearchStatusesTag theTag) {
		// The tag is kept so that placeholder values are read from it at format time, not when the
		// format is built.
		super(thePattern);
		m_tag = theTag;
	}

	// IObjectFormat overrides -----------------------------------------------

	/**
	 * @see
	 * com.brimeria.client.taglib.MsFormat#getPlaceHolderDefinition()
	 */
	public IGetObjectProperty[] getPlaceHolderDefinition() {
		IGetObjectProperty getIteration = new IGetObjectProperty() {

			public String getName() {
				return "iteration";
			}

			public Object get(Object obj)
				throws
					ResourceException,
					AuthorizationException,
					JspException {
				// Each "iteration" placeholder expands to every status, using the tag's current
				// m_Statuses. The tag must already have run init.
				return m_tag.doDefaultBody();
			}
		};

		return new IGetObjectProperty[] { getIteration };
	}
}
