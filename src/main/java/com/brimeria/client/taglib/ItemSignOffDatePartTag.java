package com.brimeria.client.taglib;

import com.brimeria.client.IItem;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * ItemSignOffDatePartTag extends the ItemMetadataFieldTag and handles the
 * construction of select dropdown lists for the individual parts of signoff
 * date. Each part of the signoff date is identified by the "Part" attribute
 */
public class ItemSignOffDatePartTag extends ItemMetadataFieldTag {

	/**
	 * Attribute values for SignOff Date parts
	 */
	private String m_Envelope;
	/**
	 * Starts at the current time, so when the item has no signoff date the current date and time
	 * are the ones preselected.
	 */
	GregorianCalendar m_SignOffDate = new GregorianCalendar();
	private String m_Part;
	/**
	 * Keys are month numbers as strings, "0" to "11".
	 */
	Hashtable months = null;
	int track = 0;
	// Constants representing the parts
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String YEAR = "year";
	public static final String HOUR = "hour";
	public static final String MINUTE = "minute";
	private int m_LowerBound = 0;
	private int m_UpperBound = 0;
	private final String TAG = "itemSignOffDatePart";
	private final String OPTION_FIELD_ENTRY = "itemSignOffDatePart.body.optionpart";
	/**
	 * Marker text for the chosen option, read from the defaults once per instance.
	 */
	private String m_selected = Defaults.getPart(TAG, "selected");

	/**
	 * @return Returns the Envelope.
	 */
	public String getEnvelope() {
		return m_Envelope;
	}

	/**
	 * @param envelope The Envelope to set.
	 */
	public void setEnvelope(String envelope) {
		m_Envelope = envelope;
	}

	/**
	 * @return Returns the Part.
	 */
	public String getPart() {
		return m_Part;
	}

	/**
	 * @param thePart The part to set.which indicates which part of the signoff
	 * date should be processed.
	 */
	public void setPart(String thePart) {
		m_Part = thePart;
	}

	/**
	 * Resets the tag state.
	 */
	public void clearDown() {
		super.clearDown();
		m_Envelope = null;
		m_LowerBound = 0;
		m_Part = null;
		// A fresh calendar, so a reused tag instance does not keep the previous item's date or
		// time zone.
		m_SignOffDate = new GregorianCalendar();
		m_UpperBound = 0;
		months = null;
		track = 0;
	}

	/**
	 * 
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		// Besides validating, this sets m_LowerBound and m_UpperBound, which the body iteration
		// needs. Part must be set; a null Part fails here.
		if (isAValidPart()) {
			// pick up user timezone
			Object timeZone = pageContext.getSession().getAttribute("cmcusertimezone");
			if (timeZone != null) {
				// Set before doInitBody loads the item date, so the day, hour and other fields are
				// read in the user's zone rather than the server's.
				m_SignOffDate.setTimeZone((TimeZone) timeZone);
			}
			return super.doStartTag();
		} else {
			throw MaeUtils.createJspTagException(pageContext, "ItemSignOffDatePartTag.invalidPart");
		}
	}

	/**
	 * Returns true if this tag is using the default body.
	 */
	private boolean isBodyDefault() {
		boolean default_body = false;
		if (m_Body == null) {
			default_body = false;
		} else if (getBody().equalsIgnoreCase("default")) {
			default_body = true;
		}
		return default_body;
	}

	/**
	 * Returns true if the envelope attribute is set to default value.
	 */
	private boolean useEnvelope() {
		if (m_Envelope == null) {
			return false;
		} else if (m_Envelope.equalsIgnoreCase("default")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		try {
			String config_after_body = null;
			// The envelope end is written only when Envelope is "default" and Body is not, the
			// same condition doInitBody uses for the start.
			if (useEnvelope() && !isBodyDefault()) {
				config_after_body = getConfigAfterBody();
				if (config_after_body != null) {
					write(config_after_body);
				}
			}
		} finally {
			// Runs in finally so the state is reset even when the write throws.
			clearDown();
		}
		return EVAL_PAGE;
	}

	/**
	 * Writes the envelope start if needed and sets attribute values on the
	 * pageContext for the access of the EL expressions within the body
	 * content. The track variable walks from the lower to the upper bound of
	 * the part.
	 */
	public void doInitBody() throws JspException {
		String config_before_body = null;
		if (useEnvelope() && !isBodyDefault()) {
			config_before_body = getConfigBeforeBody();
			write(config_before_body);
		}
		// Built before any values are placed, because month names are looked up from this map.
		months = buildLocalisedMonths();
		assignSignOffDate();
		// The loop runs from the lower to the upper bound of the part, for example 1..31 for day
		// or 0..59 for minute.
		track = m_LowerBound;
		// With verb 2 only the item's current value is placed, and the body is written once.
		if (m_Verb == ITagMediator.DISPLAY) {
			setDisplayOnlyValuesOnPageContext();
		} else {
			setValuesOnPageContext(track);
		}
	}

	/**
	 * Writes the body out and places values for the next iteration onto the
	 * page context
	 */
	public int doAfterBody() throws javax.servlet.jsp.JspException {

		BodyContent body = getBodyContent();
		JspWriter out = body.getEnclosingWriter();

		// track is advanced before the checks, so the body written here belongs to track - 1 and
		// the value placed below is for the next pass. For a day part (1..31), writing the body
		// for 31 leaves track at 32, which ends the loop with SKIP_BODY.
		if (++track > m_UpperBound + 1 && m_Verb != ITagMediator.DISPLAY) { // nasty
														 // fix
			return SKIP_BODY;
		}

		if (bodyContent != null) {
			try {
				out.write(body.getString());
			} catch (java.io.IOException e) {
				throw MaeUtils.asJspTagException(pageContext, e, "ioException_excMsg");
			}
		}
		if (track <= this.m_UpperBound && m_Verb != ITagMediator.DISPLAY) {
			setValuesOnPageContext(track);
			if (body != null) {
				// Cleared so the next pass does not re-emit this pass's output.
				body.clearBody();
			}
			return EVAL_BODY_AGAIN;
		} else {
			return SKIP_BODY;
		}
	}

	/**
	 * This method sets the SignOffDate parts for access by EL expressions
	 */
	void setValuesOnPageContext(int thePart) throws JspException {
		// value is the form value and name is the display text. Month shows the configured name,
		// and minutes below 10 are zero-padded, for example 5 becomes "05".
		String value = String.valueOf(thePart);
		String name = String.valueOf(thePart);
		String selected_value = "";
		if (m_Part.equals(MONTH)) {
			name = (String) months.get(String.valueOf(thePart));
		}
		if (m_Part.equals(MINUTE) && thePart < 10) {
			name = "0" + String.valueOf(thePart);
		}
		// check to see if we've selected this datepart
		if (m_Verb == ITagMediator.DISPLAY || m_Verb == ITagMediator.EDIT || m_Verb == ITagMediator.ADD) {
			if (m_Part.equals(ItemSignOffDatePartTag.DAY)) {
				if ((m_SignOffDate.get(m_SignOffDate.DAY_OF_MONTH)) == thePart) {
					selected_value = m_selected;
					pageContext.setAttribute("selected", selected_value);
					pageContext.setAttribute("formValue", value);
					pageContext.setAttribute("name", name);
					return;
				}
			}
			if (m_Part.equals(ItemSignOffDatePartTag.MONTH)) {
				// Calendar.MONTH is zero-based, which matches both the 0..11 bounds and the month
				// map keys.
				if ((m_SignOffDate.get(m_SignOffDate.MONTH)) == thePart) {
					selected_value = m_selected;
					pageContext.setAttribute("selected", selected_value);
					pageContext.setAttribute("formValue", value);
					pageContext.setAttribute("name", name);
					return;
				}
			}
			if (m_Part.equals(ItemSignOffDatePartTag.YEAR)) {
				if ((m_SignOffDate.get(m_SignOffDate.YEAR)) == thePart) {
					selected_value = m_selected;
					pageContext.setAttribute("selected", selected_value);
					pageContext.setAttribute("formValue", value);
					pageContext.setAttribute("name", name);
					return;
				}
			}
			if (m_Part.equals(ItemSignOffDatePartTag.HOUR)) {
				// HOUR_OF_DAY (0..23) matches the hour bounds, unlike the 12-hour HOUR field.
				if ((m_SignOffDate.get(m_SignOffDate.HOUR_OF_DAY)) == thePart) {
					selected_value = m_selected;
					pageContext.setAttribute("selected", selected_value);
					pageContext.setAttribute("formValue", value);
					pageContext.setAttribute("name", name);
					return;
				}
			}
			if (m_Part.equals(ItemSignOffDatePartTag.MINUTE)) {
				if ((m_SignOffDate.get(m_SignOffDate.MINUTE)) == thePart) {
					selected_value = m_selected;
				}
			}
		}
		// Reached for every unselected value and for minute, which does not return early. Writing
		// an empty selected clears the marker left on the page context by the previous iteration.
		pageContext.setAttribute("selected", selected_value);
		pageContext.setAttribute("formValue", value);
		pageContext.setAttribute("name", name);
	}

	/**
	 * This method sets the current SignOffDate part for display only access by
	 * EL expressions
	 */
	void setDisplayOnlyValuesOnPageContext() throws JspException {
		int value = 0;
		String name = null;
		if (m_Verb == ITagMediator.DISPLAY) {
			if (m_Part.equals(ItemSignOffDatePartTag.DAY)) {
				value = m_SignOffDate.get(m_SignOffDate.DAY_OF_MONTH);
				name = String.valueOf(value);
			} else if (m_Part.equals(ItemSignOffDatePartTag.MONTH)) {
				value = m_SignOffDate.get(m_SignOffDate.MONTH);
				// Depends on months having been built in doInitBody.
				name = (String) months.get(String.valueOf(value));
			} else if (m_Part.equals(ItemSignOffDatePartTag.YEAR)) {
				value = m_SignOffDate.get(m_SignOffDate.YEAR);
				name = String.valueOf(value);
			} else if (m_Part.equals(ItemSignOffDatePartTag.HOUR)) {
				value = m_SignOffDate.get(m_SignOffDate.HOUR_OF_DAY);
				name = String.valueOf(value);
			} else if (m_Part.equals(ItemSignOffDatePartTag.MINUTE)) {
				value = m_SignOffDate.get(m_SignOffDate.MINUTE);
				if (value < 10) {
					name = "0" + String.valueOf(value);
				} else {
					name = String.valueOf(value);
				}
			}
		}
		// Display-only output always carries the selected marker.
		pageContext.setAttribute("selected", m_selected);
		pageContext.setAttribute("formValue", String.valueOf(value));
		pageContext.setAttribute("name", name);
	}

	void setValues(ItemMetadataWrapper theMeta) throws JspException {
	}

	public StringBuffer buildField() throws JspException {
		StringBuffer result_html = new StringBuffer();
		StringBuffer body_html = new StringBuffer();
		ItemSignOffDatePartOptionFormat item_format = null;

		// no need to do anything if we're an unknown part
		// so just return blank string. No exception
		if (isAValidPart()) {

			assignSignOffDate();
			String pattern = getDefaultBody(OPTION_FIELD_ENTRY);
			item_format = new ItemSignOffDatePartOptionFormat(pattern);

			if (m_Part.equals(ItemSignOffDatePartTag.DAY)) {
				body_html = buildDay(item_format);
			} else if (m_Part.equals(ItemSignOffDatePartTag.MONTH)) {
				body_html = buildMonth(item_format);
			} else if (m_Part.equals(ItemSignOffDatePartTag.YEAR)) {
				body_html = buildYear(item_format);
			} else if (m_Part.equals(ItemSignOffDatePartTag.HOUR)) {
				body_html = buildHour(item_format);
			} else if (m_Part.equals(ItemSignOffDatePartTag.MINUTE)) {
				body_html = buildMinute(item_format);
			}
		}
		// The envelope keys come from the part, for example
		// "itemSignOffDatePart.envelope.day.start".
		if (m_notInJsp || useEnvelope()) {
			result_html.append(getConfigBeforeBody());
			result_html.append(body_html);
			result_html.append(getConfigAfterBody());
		} else {
			result_html = body_html;
		}
		return result_html;
	}

	/**
	 * Reads the submitted date parts and sets the signoff date on the item.
	 */
	public boolean processSubmission(HttpServletRequest request) throws javax.servlet.jsp.JspException {
		IItem item = null;
		Date signOffDate = null;
		boolean success = true;
		boolean time_set = false;
		GregorianCalendar gregCalendar = new GregorianCalendar();
		ItemDataValidationException error_obj = null;
		IItemTagMediator mediator = null;
		int verb = m_ITagMediator.getVerbId();

		//No submission to handle if we are not editing
		if (verb == ITagMediator.DISPLAY)
			return true;

		if (m_ITagMediator instanceof IItemTagMediator) {
			mediator = (IItemTagMediator) m_ITagMediator;
			item = mediator.getItem();
		}

		// The item must come from an item mediator; any other parent ends the tag with an
		// exception.
		if (item == null) {
			throw MaeUtils.createJspTagException(pageContext, "itemNotFoundInParent");
		}
		request.getLocale();
		HttpSession session = mediator.getSession();
		m_ErrorCollection = (HashMap) session.getAttribute("ItemDataValidationFailures");
		if (verb == ITagMediator.DISPLAY) {
			try {
				signOffDate = m_Item.getSignoffDate();
			} catch (com.brimeria.general.AuthorizationException e) {
				throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
			} catch (com.brimeria.general.ResourceException e) {
				throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
			}
			if (signOffDate != null) {
				gregCalendar.setTime(signOffDate);
			}
		}

		String day = request.getParameter(ItemSignOffDatePartTag.DAY);
		String month = request.getParameter(ItemSignOffDatePartTag.MONTH);
		String year = request.getParameter(ItemSignOffDatePartTag.YEAR);
		String hour = request.getParameter(ItemSignOffDatePartTag.HOUR);
		String minute = request.getParameter(ItemSignOffDatePartTag.MINUTE);
		// Calendar starts at the current time, so any part not sent keeps its current value;
		// seconds and milliseconds are never reset. A part that is not a number leaves its field
		// unchanged but still counts as submitted.
		if (day != null) {
			int date = 1;
			try {
				date = Integer.parseInt(day);
				gregCalendar.set(gregCalendar.DATE, date);
				time_set = true;
			} catch (NumberFormatException ex) {
				time_set = true;
			}
		}
		if (month != null) {
			int monthno = 1;
			try {
				monthno = Integer.parseInt(month);
				// Month values are zero-based, matching the 0..11 options. The calendar is lenient
				// and resolves fields only at getTime, so the order of the set calls does not
				// matter and day 31 with month 3 rolls over to 1 May.
				gregCalendar.set(gregCalendar.MONTH, monthno);
				time_set = true;
			} catch (NumberFormatException ex) {
				time_set = true;
			}
		}

		if (year != null) {
			int yearno = 1;
			try {
				yearno = Integer.parseInt(year);
				gregCalendar.set(gregCalendar.YEAR, yearno);
				time_set = true;
			} catch (NumberFormatException ex) {
				time_set = true;
			}
		}
		if (hour != null) {
			int hourno = 1;
			try {
				hourno = Integer.parseInt(hour);
				gregCalendar.set(gregCalendar.HOUR_OF_DAY, hourno);
				time_set = true;
			} catch (NumberFormatException ex) {
				time_set = true;
			}
		}
		if (minute != null) {
			int minno = 1;
			try {
				minno = Integer.parseInt(minute);
				gregCalendar.set(gregCalendar.MINUTE, minno);
				time_set = true;
			} catch (NumberFormatException ex) {
				time_set = true;
			}
		}

		// if we've changed any of the parts of the date we need to maintain
		// we
		// do something
		if (time_set == true) {
			// pick up user timezone
			Object timeZone = pageContext.getSession().getAttribute("cmcusertimezone");
			// Set after the fields and before getTime, so the submitted parts are read as
			// wall-clock time in the user's zone.
			if (timeZone != null) {
				gregCalendar.setTimeZone((TimeZone) timeZone);
			}
			Date prepared_date = gregCalendar.getTime();

			try {
				item.setSignoffDate(prepared_date);
			} catch (Exception ex) {
				// The failure is stored under "signoff_date" with the attempted date's text, and
				// the method then returns false.
				error_obj = new ItemDataValidationException("signoff_date", ex.getLocalizedMessage(), prepared_date.toString());

				m_ErrorCollection.put("signoff_date", error_obj);
				success = false;
			}
		}
		session.setAttribute("ItemDataValidationFailures", m_ErrorCollection);
		return success;
	}

	/**
	 * This method sets up a hashtable relating the number of the month to the
	 * configured name for that month
	 */
	static Hashtable buildLocalisedMonths() {
		Hashtable months = new Hashtable();
		String month = null;
		int monthno = 0;
		// A comma-separated list whose first 12 tokens map to keys "0".."11". With fewer tokens
		// the later months have no entry, so their name is null.
		String local_months = Defaults.getDefaultBody("itemSignOffDatePart.months");
		if (null != local_months) {
			StringTokenizer tokenizer = new StringTokenizer(local_months, ",");
			while (tokenizer.hasMoreTokens()) {
				month = tokenizer.nextToken();
				months.put(String.valueOf(monthno), month);
				if (++monthno == 12)
					break;
			}
		} else {
			months.put("0", "Jan");
			months.put("1", "Feb");
			months.put("2", "Mar");
			months.put("3", "Apr");
			months.put("4", "May");
			months.put("5", "Jun");
			months.put("6", "Jul");
			months.put("7", "Aug");
			months.put("8", "Sep");
			months.put("9", "Oct");
			months.put("10", "Nov");
			months.put("11", "Dec");
		}
		return months;
	}

	/**
	 * This method returns a string containing the envelope elements
	 */
	String getConfigBeforeBody() {
		return getDefaultBody("itemSignOffDatePart.envelope." + m_Part + ".start");
	}

	/**
	 * This method returns a string containing the envelope elements to follow
	 * the body
	 */
	String getConfigAfterBody() {
		return getDefaultBody("itemSignOffDatePart.envelope." + m_Part + ".end");
	}

	/**
	 * This method validates the Part attribute and sets the bounds appropriate
	 * for the part
	 */
	boolean isAValidPart() {
		boolean isvalid = false;
		if (m_Part.equalsIgnoreCase(DAY)) {
			m_LowerBound = 1;
			// Always 31, whatever the month.
			m_UpperBound = 31;
			isvalid = true;
		} else if (m_Part.equalsIgnoreCase(MONTH)) {
			m_LowerBound = 0;
			m_UpperBound = 11;
			isvalid = true;
		} else if (m_Part.equalsIgnoreCase(YEAR)) {
			// If the current year is Y, this offers Y-1 through Y+4, which is six options.
			m_LowerBound = Calendar.getInstance().get(Calendar.YEAR) - 1;
			m_UpperBound = m_LowerBound + ItemSignOffDateTag.YEARS_FOR_SIGNOFF;
			isvalid = true;
		} else if (m_Part.equalsIgnoreCase(HOUR)) {
			m_LowerBound = 0;
			m_UpperBound = 23;
			isvalid = true;
		} else if (m_Part.equalsIgnoreCase(MINUTE)) {
			m_LowerBound = 0;
			m_UpperBound = 59;
			isvalid = true;
		}
		return isvalid;
	}

	/**
	 * This method builds the day select tag
	 */
	StringBuffer buildDay(ItemSignOffDatePartOptionFormat theFormat) throws JspException {

		StringBuffer day_select = new StringBuffer();
		theFormat.setPart(ItemSignOffDatePartOptionFormat.DAY);
		String selected = "";
		for (int i = m_LowerBound; i <= m_UpperBound; i++) {
			if (m_Verb == ITagMediator.DISPLAY || m_Verb == ITagMediator.EDIT || m_Verb == ITagMediator.ADD)
				if ((m_SignOffDate.get(m_SignOffDate.DAY_OF_MONTH)) == i) {
					selected = m_selected;
				}
			theFormat.setSelected(selected);
			// With verb 2 only the selected option is emitted; otherwise every value in the bounds
			// is.
			if (m_Verb != ITagMediator.DISPLAY || selected.length() > 0)
				theFormat.format(String.valueOf(i), day_select);

			// Reset so only the matching value carries the marker.
			selected = "";
		}
		return day_select;
	}

	/**
	 * This method builds the year select tag
	 */
	StringBuffer buildYear(ItemSignOffDatePartOptionFormat theFormat) throws JspException {
		StringBuffer year_select = new StringBuffer();
		theFormat.setPart(ItemSignOffDatePartOptionFormat.YEAR);
		String selected = "";
		for (int i = m_LowerBound; i <= m_UpperBound; i++) {
			if (m_Verb == ITagMediator.DISPLAY || m_Verb == ITagMediator.EDIT || m_Verb == ITagMediator.ADD) {
				if ((m_SignOffDate.get(m_SignOffDate.YEAR)) == i)
					selected = m_selected;
			}
			theFormat.setSelected(selected);
			if (m_Verb != ITagMediator.DISPLAY || selected.length() > 0)
				theFormat.format(String.valueOf(i), year_select);
			selected = "";
		}
		return year_select;
	}

	/**
	 * This method builds the month select tag
	 */
	StringBuffer buildMonth(ItemSignOffDatePartOptionFormat theFormat) throws JspException {

		StringBuffer month_select = new StringBuffer();
		buildLocalisedMonths();
		String selected = "";
		theFormat.setPart(ItemSignOffDatePartOptionFormat.MONTH);
		for (int i = m_LowerBound; i <= m_UpperBound; i++) {
			if (m_Verb == ITagMediator.DISPLAY || m_Verb == ITagMediator.EDIT || m_Verb == ITagMediator.ADD)
				if ((m_SignOffDate.get(m_SignOffDate.MONTH)) == i) {
					selected = m_selected;
				}
			theFormat.setSelected(selected);
			if (m_Verb != ITagMediator.DISPLAY || selected.length() > 0)
				theFormat.format(String.valueOf(i), month_select);
			selected = "";
		}
		return month_select;
	}

	/**
	 * This method builds the hour select tag
	 */
	StringBuffer buildHour(ItemSignOffDatePartOptionFormat theFormat) throws JspException {
		StringBuffer hours_select = new StringBuffer();
		String selected = "";
		theFormat.setPart(ItemSignOffDatePartOptionFormat.HOUR);
		for (int i = m_LowerBound; i <= m_UpperBound; i++) {
			if (m_Verb == ITagMediator.DISPLAY || m_Verb == ITagMediator.EDIT || m_Verb == ITagMediator.ADD)
				if ((m_SignOffDate.get(m_SignOffDate.HOUR_OF_DAY)) == i) {
					selected = m_selected;
				}
			theFormat.setSelected(selected);
			if (m_Verb != ITagMediator.DISPLAY || selected.length() > 0)
				theFormat.format(String.valueOf(i), hours_select);

			selected = "";
		}
		return hours_select;
	}

	/**
	 * This method builds the minute select tag
	 */
	StringBuffer buildMinute(ItemSignOffDatePartOptionFormat theFormat) throws JspException {

		StringBuffer minutes_select = new StringBuffer();
		String selected = "";
		theFormat.setPart(ItemSignOffDatePartOptionFormat.MINUTE);
		for (int i = m_LowerBound; i <= m_UpperBound; i++) {
			if (m_Verb == ITagMediator.DISPLAY || m_Verb == ITagMediator.EDIT || m_Verb == ITagMediator.ADD)
				if ((m_SignOffDate.get(m_SignOffDate.MINUTE)) == i) {
					selected = m_selected;
				}
			theFormat.setSelected(selected);
			if (m_Verb != ITagMediator.DISPLAY || selected.length() > 0)
				theFormat.format(String.valueOf(i), minutes_select);

			selected = "";
		}
		return minutes_select;
	}

	/**
	 * This method assigns the item signoff date to the gregorian calendar
	 */
	boolean assignSignOffDate() throws JspException {
		Date signoff_date = null;
		boolean isItemSignOfSet = false;
		// For other verbs the item date is not read and the calendar keeps the current time.
		if (m_Verb == ITagMediator.EDIT || m_Verb == ITagMediator.DISPLAY || m_Verb == ITagMediator.ADD) {
			try {
				signoff_date = m_Item.getSignoffDate();
			} catch (com.brimeria.general.AuthorizationException e) {
				throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
			} catch (com.brimeria.general.ResourceException e) {
				throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
			} catch (java.lang.IllegalStateException e) {
				// ignore illegal state as we're
				// not interested if this is null or not
				signoff_date = null;
			}
			if (signoff_date != null) {
				m_SignOffDate.setTime(signoff_date);
				isItemSignOfSet = true;
			}
		}
		return isItemSignOfSet;
	}
}
