package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.IType;
import com.brimeria.client.ITypeStatus;
import com.brimeria.datatypes.TypeStatusKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * The cmc:itemSignOffDate tag gives access to item signoff dates.
 * <P>
 * The body of cmc:itemSignOffDate is configurable via the system defaults.
 * The period for which the date select box shows in the future is set
 * using a constant.
 */
public class ItemSignOffDateTag extends ItemMetadataFieldTag {
	/**
	 * The scriptingVariable to be used to present the signoff date to the script
	 * block
	 */
	public static final String CURRENT_DATE_SCRIPT_VARIABLE = "currentDate";
	/**
	 * The tag name used to look up the default body
	 */
	private final String TAG = "itemSignOffDate";
	/**
	 * Number of years ahead offered for the signoff date
	 */
	public static final int YEARS_FOR_SIGNOFF = 5;

	/**
	 * The signoff date is not a metadata field value, so nothing is set here.
	 */
	void setValues(ItemMetadataWrapper theMeta) throws JspException {
	}

	void setValuesOnPageContext(ItemMetadataWrapper theMeta) throws JspException {
	}

	/**
	 * If a signoff date is needed, the item's signoff date is set on the
	 * pageContext for the script block. If the item has no signoff date the
	 * failure is ignored.
	 */
	public int doStartTag() throws javax.servlet.jsp.JspException {
		// The superclass result is not used; this tag chooses its own body evaluation below.
		super.doStartTag();
		if (checkSignOffDateNeeded(m_Item)) {
			try {
				// When getSignoffDate throws an IllegalStateException or NullPointerException, the
				// attribute is left unset and the body is still evaluated.
				pageContext.setAttribute(CURRENT_DATE_SCRIPT_VARIABLE, m_Item.getSignoffDate());
			} catch (com.brimeria.general.ResourceException e) {
				throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
			} catch (com.brimeria.general.AuthorizationException e) {
				throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
			} catch (java.lang.IllegalStateException e) {
			} catch (java.lang.NullPointerException e) {
			}

			return EVAL_BODY_BUFFERED; // used for the script block
		}
		return SKIP_BODY;
	}

	public StringBuffer buildField() throws JspException {
		StringBuffer result_html = new StringBuffer();
		SignOffDateFormat item_format = null;
		String pattern = null;

		// Don't need to show anything if we've no need for a signoff date in the
		// first place
		if (checkSignOffDateNeeded(m_Item)) {
			try {
				// An IOException while reading the default body is reported as the nodefault tag
				// error.
				pattern = getDefaultBodyForTag(TAG);
			} catch (java.io.IOException ex) {
				throw MaeUtils.createJspTagException(pageContext, "ItemSignOffDateTag.nodefault");
			}

			// The mediator is attached before format runs, which formats the item into
			// result_html.
			item_format = new SignOffDateFormat(pattern, pageContext);
			item_format.setMediator(m_ITagMediator);
			item_format.format(m_Item, result_html);

			return result_html;
		} else {
			return new StringBuffer();
		}
	}

	public boolean checkSignOffDateNeeded(IItem currentItem) throws JspException {
		IType myType = null;
		ITypeStatus currentStatus = null;
		TypeStatusKey startingKey = null;
		boolean datecheck = false;
		boolean completeCircle = false;
		java.util.List visitedKeys = new java.util.ArrayList();
		try {
			currentStatus = currentItem.getTypeStatus();
			startingKey = currentStatus.getKey();
			visitedKeys.add(startingKey);
			// Walk the workflow ahead of the item until a status takes a sign-off date, the
			// workflow ends, or it leads back to a status it has already visited.
			while (!datecheck && !completeCircle
					&& (currentStatus = currentStatus.getNextTypeStatus()) != null) {
				datecheck = currentStatus.isSignOffDateRequired();
				completeCircle = visitedKeys.contains(currentStatus.getKey());
				visitedKeys.add(currentStatus.getKey());
			}
		} catch (com.brimeria.general.ResourceException e) {
			throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
		} catch (com.brimeria.general.AuthorizationException e) {
			throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
		}
		return datecheck;
	}

	public boolean processSubmission(HttpServletRequest request) throws JspException {
		return true;
	}

}
