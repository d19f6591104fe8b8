package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * This class is responsible for processing the leaf field, but instead of having many hardcoded place holders,
 * processing is delegated to a collection of date parts which can be either be used as individual
 * tags within the value or be embedded within the envelopes. When forming default markup for a date control
 * the ItemFieldDatePartTag will automatically be created and used to perform the required processing.
 *<br>
 *<br> You can build a listbox yourself by using the tag <code>ItemFieldDatePartTag</code>, either as a
 * parts of the default markup, or within the JSP markup.
 *
 * @see com.brimeria.client.taglib.ItemFieldDatePartTag
 * @see com.brimeria.client.taglib.ItemFieldTag
 */

public class ItemFieldDateValueTag extends ItemFieldPartTag  {

	public static final String TAGNAME = "itemFieldDateValue";

	/**
	 * Scripting attribute name under which the date of the current field is made available.
	 */

	public static final String SCRIPT_VARIABLE_DATE = "currentDate";

	// HTML tag processing methods.
	@Override
	public String getTagName() {
		return TAGNAME;
	}

	// processing methods
	@Override
	public void doInitBody() throws JspException {
		// super.doInitBody runs first. The date attribute is set only when the JSP body, not the
		// default, is in use and output has not been stopped.
		super.doInitBody();
		if (!m_bodyDefault && !m_stopAllOutput) {
		    Date setDate = null;

		    try {
		        setDate=getCurrentDate();
			 } catch (AuthorizationException e) {
		          throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
		      } catch (ResourceException e) {
		        throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
		      }

        	// A field without a date sets no attribute.
        	if (setDate != null)
           		pageContext.setAttribute(SCRIPT_VARIABLE_DATE, setDate );
		}
	}

	/**
	 * The item signals an unset date field with IllegalStateException. That becomes null, which
	 * the part tags read as a request to use the current time.
	 */
	protected Date getCurrentDate()  throws AuthorizationException, ResourceException {
	    Date setDate = null;
	    try {
	    	setDate = getItem().getDateFieldValue(getCurrentField().getVariableName());
	    } catch (IllegalStateException dateNotSet) {}
	    return setDate;
	}

	// building methods.
	/**
	 * This method is used by sub-classes to allow them to gain access to the
	 * markup built by this tag when no body is provided.
	 *
	 * @param includeEnvelope to know if we should or should not add the string
	 *        delimiter associated with this tag.
	 * @return the default string evaluated and built.
	 */

	@Override
	protected String getEvaluatedDefault(boolean includeEnvelope) throws JspException {

		String defaultBody = null;
		String combined = null;
		String result = null;
		String  startEnvelope = null;
	    String  endEnvelope = null;
	    String  processedDefault = null;

		try {
			defaultBody = getDefaultBodyForTag(getTagName());
		} catch (IOException ioError) {
			throw MaeUtils.asJspTagException(pageContext, ioError, "noDefaultConfig");
		}

		// Only a missing default body is rejected here; an empty one yields empty output.
		if (defaultBody == null) {
			throw MaeUtils.createJspTagException(pageContext, "nullDefaultBody");
        }

		// The default body's placeholders are the date part names, resolved by
		// ItemFieldDateValueFormat. The envelopes go through the ordinary placeholder formatting
		// instead.
		processedDefault = formatDateMarkupForPlaceholders(defaultBody);

		if (includeEnvelope) {
	        startEnvelope = formatMarkupForPlaceholders(getStartEnvelope(getTagName()));
	        endEnvelope = formatMarkupForPlaceholders(getEndEnvelope(getTagName()));
	        result = startEnvelope + processedDefault + endEnvelope;
		} else result =  processedDefault;

		return result;
	}

	public String formatDateMarkupForPlaceholders(String markup) throws JspException {
	    // Placeholders resolve against the current field of the enclosing fields tag.
	    return processPlaceholders(m_fieldsTag.getCurrentField(), new ItemFieldDateValueFormat (markup, this, pageContext));
	}

	/**
	 * A method to create a date in the format specified from a server/browser request body, so that
	 * we can create dates in POST bodies on the fly. If the day, month or year is not posted, null is returned.
	 * @param fieldName the name of the field
	 * @param request the request to get the values posted for each of the date parts, and the user's timezone.
	 * @param thePageContext the page context.
	 * @param dateFormat the SimpleDateFormat pattern of the result.
	 * @return A string made up of the parts obtained in the specified format.
	 */
	protected static String getDateFieldFromRequest(String fieldName, HttpServletRequest request, PageContext thePageContext, String dateFormat)
	throws JspException {
	    Calendar dateField = Calendar.getInstance();
	    Date theDate = null;

	    int day = ItemFieldDatePartTag.getPostedValueForPart(fieldName,
	    		ItemFieldDatePartTag.PART_ATTRIBUTE_DAY, request);
	    int month = ItemFieldDatePartTag.getPostedValueForPart(fieldName,
	    		ItemFieldDatePartTag.PART_ATTRIBUTE_MONTH, request);
	    int year = ItemFieldDatePartTag.getPostedValueForPart(fieldName,
	    		ItemFieldDatePartTag.PART_ATTRIBUTE_YEAR, request);
	    int hour =  ItemFieldDatePartTag.getPostedValueForPart(fieldName,
	    		ItemFieldDatePartTag.PART_ATTRIBUTE_HOUR, request);
	    int minute =  ItemFieldDatePartTag.getPostedValueForPart(fieldName,
	    		ItemFieldDatePartTag.PART_ATTRIBUTE_MINUTE, request);
	    int second =  ItemFieldDatePartTag.getPostedValueForPart(fieldName,
	    		ItemFieldDatePartTag.PART_ATTRIBUTE_SECOND, request);


        // Day, month and year are all required, and any value below 0 means the part was missing.
        if (day < 0 || month < 0 ||  year < 0)  //not all date parts set
        	return null;

        // Hour and minute must both be posted for a time to be used, while seconds are optional.
        // Month is the 0-based Calendar index posted by the part tag. Calendar is lenient by
        // default, so day 31 in a 30-day month rolls into the next month.
        if (hour < 0 || minute < 0)    //no time posted, use midnight
           dateField.set(year, month, day, 0, 0, 0);
        else if (second < 0)
            dateField.set(year, month, day, hour, minute, 0);
        else
           dateField.set(year, month, day, hour, minute, second);

        SimpleDateFormat myFormat = new SimpleDateFormat (dateFormat);
        // The zone is applied before getTime, so the posted fields are taken as the user's local
        // time. The formatter uses the JVM default timezone.
        TimeZone usersTimezone = (TimeZone) request.getSession().getAttribute("cmcusertimezone");
        if(usersTimezone!=null)
            dateField.setTimeZone(usersTimezone);
        theDate = new Date(dateField.getTime().getTime());
        return myFormat.format(theDate);
    }
}
