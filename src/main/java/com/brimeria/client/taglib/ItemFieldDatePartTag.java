package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class is responsible for fetching the date/time value of the current field and either creating
 * a listbox of values for the requested percision of the date tag, or setting scripting variables to create the same list.
 *
 * Valid parts for date are "day", "month", "year", "hour", "minute" and "second", and the default xml can define
 * "selected" which is the marker for the currently selected value.
 */
public class ItemFieldDatePartTag extends DefaultTagConfig {

  //----------------------------------Member variables-----------------------------------

    public static final String TAGNAME = "itemFieldDatePart";

    //values accepted by the part attribute
    public static final String PART_ATTRIBUTE_DAY = "day";
    /**
     * The part names double as placeholder names in ItemFieldDateValueFormat and as suffixes of
     * the posted request parameter names.
     */
    public static final String PART_ATTRIBUTE_MONTH = "month";
    public static final String PART_ATTRIBUTE_YEAR = "year";
    public static final String PART_ATTRIBUTE_HOUR = "hour";
    public static final String PART_ATTRIBUTE_MINUTE = "minute";
    public static final String PART_ATTRIBUTE_SECOND = "second";


    /**
     * Keys read from this tag's configuration through getPart. yearBounds applies only when the
     * yearBoundary attribute gave no usable number.
     */
    public static final String CONFIG_YEAR_BOUNDS = "yearBounds";
    public static final String CONFIG_MONTH_NAMES = "monthNames";
    public static final String CONFIG_MONTHNAMES_DELIMETER = ",";

    /** the name of the scripting variables to set, giving you access to whether the current iteration date value is selected*/
    public static final String SCRIPT_SELECTED = "selected";
    /** the name of the scripting variables to set, giving you access to the display date for the current listbox item */
    public static final String SCRIPT_CURRENT_VALUE = "dateName";
    /** the name of the scripting variables to set, giving you access to the value placed on the HTML form when posted */
    public static final String SCRIPT_POST_VALUE = "dateValue";
    /** the name of the marker used for the scripting variable to enable it's default markup */
    public static final String CONFIG_SELECTED = "selected";
    /** the default number of places to go backwards or forwards from the current year to place in the dropdowns */
    public static final int YEAR_BOUNDS = 20;


    /**
     * Internal codes for the part attribute. PART_NOTSET (0) marks a missing or unknown part, and
     * the same 0 is the start value for the bounds and values below.
     */
    private static final int PART_NOTSET = 0;
    private static final int PART_DAY = 1;
    private static final int PART_MONTH = 2;
    private static final int PART_YEAR = 3;
    private static final int PART_HOUR = 4;
    private static final int PART_MINUTE = 5;
    private static final int PART_SECOND = 6;

    /**
     * Shared by every instance and filled once, on first use; it is never reloaded, so later
     * changes to the monthNames configuration are not picked up. If that configuration is empty
     * the twelve entries stay null.
     */
    private static String []  m_monthNames = null;

    protected String SELECTED_MARKUP = CONFIG_SELECTED;

    private boolean m_envelope = false;
    private boolean m_body = false;
    private int m_datePart = PART_NOTSET;
    /**
     * -1 means the yearBoundary attribute gave no usable number. checkAndInitialise then tries the
     * configuration and finally YEAR_BOUNDS.
     */
    private int m_yearBounds = -1;
    private ItemFieldDateValueTag m_dateParent = null;

    /**
     * These values are in the units of the part: day 1-31, month 0-11 as in Calendar.MONTH, hour
     * 0-23, minute and second 0-59, and year a full year number.
     */
    private int m_selectedDateValue = PART_NOTSET;
    private int m_currentDatePostValue = PART_NOTSET;
    private int m_lowerBound = PART_NOTSET;
    private int m_upperBound = PART_NOTSET;
    private String m_currentDatePartName = null;
    private Date m_currentDate = null;


    //-------------------------------Overridden methods--------------------------------

    /**
     * @see com.brimeria.client.taglib.DefaultTagConfig#clearDown()
     */
    @Override
    public void clearDown() {
    	// Tag handlers can be pooled and reused, so each attribute and derived value returns to
    	// its start state here. doEndTag calls this even when it fails.
    	m_envelope = false;
        m_body = false;
        m_datePart = PART_NOTSET;
        m_yearBounds = -1;
        m_dateParent = null;
        m_currentDatePostValue = PART_NOTSET;
        m_selectedDateValue = PART_NOTSET;
        m_lowerBound = PART_NOTSET;
        m_upperBound = PART_NOTSET;
        m_currentDatePartName = null;
        m_currentDate = null;
        SELECTED_MARKUP = CONFIG_SELECTED;
   
    }

    /**
     * ****************************
     * @valuekey JSP_ATTR_SET
     * @valuename body
     * @valuestatus dynamic
     * @valuetype {String}
     * @valuetitle body Attr
     * @valuedesc _valuedesc
     * ******************************
     */
     public void setBody(String body) {
        // Only "default", compared without case, selects the built default body. Any other value
        // keeps the JSP body.
        m_body = body.equalsIgnoreCase("default");
    }

    /**
     * ****************************
     * @valuekey JSP_ATTR_SET
     * @valuename envelope
     * @valuestatus dynamic
     * @valuetype {String}
     * @valuetitle envelope Attr
     * @valuedesc _valuedesc
     * ******************************
     */
    public void setEnvelope(String envelope) {
            // Only "default", compared without case, turns the envelope on. Any other value turns
            // it off.
            m_envelope = envelope.equalsIgnoreCase("default");
    }

    /**
     * Sets the date part to use when creating the defaults body. Pass this value
     * in as one of the PART_ATTRIBUTE names.
     *
     * ******************************
     * @valuename part
     * @valuedesc The date part to display.
     *         Valid values = day, month, year, hour, minute, second
     * ******************************
     */
     public void setPart(String part) {
            // Matching is case-sensitive. An unknown name stores PART_NOTSET, which
            // checkAndInitialise rejects when the tag starts.
            m_datePart = getIntDatePart(part);
        }

    /**
     * Sets the boundary of years to either side of the current year
     * to popuate a dropdown placed on the form for selection.
     * <br>
     * <p><b>This applies to the year part only</b>
     * </p>
     * @ms.parameter name="yearBoundary" The number of years to either side
     * of the current year to which you want the drop down to stretch.
     * 
     * @ms.scope page
     */
    public void setYearBoundary(String yearBoundary) {
        try{
        	// A non-numeric value stores -1, the same as not setting it, so the configured value
        	// or 20 applies. A negative number ends up the same way, because checkAndInitialise
        	// treats any value below 0 as unset.
        	m_yearBounds = Integer.parseInt(yearBoundary);
        }catch(NumberFormatException invalid) {
        	m_yearBounds = -1;
        }
    }
        /// <summary>
        ///should return the tag name as seen by the tag library.
        /// </summary>
        /// <returns>a string of this tags name</returns>
    public String getTagName() {
            return TAGNAME;
    }

   //processing methods.


    @Override
    public void doInitBody() throws JspException {
        // The start envelope is written once, before the first body pass, so it is not repeated
        // for each listed value.
        if (!m_body) {

        /* If we are choosing to show the envelope we will write it out before we process the date part, unlike the value tags,
        *  this allows us to use the this tags formatting and placeholder functionality on the envelope, as well as
        *  allow the envelopes to span lines or have headers that only need to be displayed once.
        */
          if (m_envelope) {
                  String startEnvelope = formatMarkupForPlaceholders(getStartEnvelope(getTagName()));

                  try {
                      pageContext.getOut().write(startEnvelope);
                  } catch (Exception ex) {
                     throw MaeUtils.asJspTagException(pageContext, ex, "envelopeStartFailed");
                  }
          }
            // if we are getting data for display only there is no body so we just want to set the scripting
            //variables for the value to be displayed, so set them up in this method.
            if (m_dateParent.getVerbId() == ITagMediator.DISPLAY) {
                // Display only (verb 2): the single body pass shows the field's own value rather
                // than the first entry of the list.
                m_currentDatePostValue = m_selectedDateValue;
            }

            // The scripting variables must exist before the first body evaluation. doAfterBody
            // refreshes them for each later pass.
            setUpScriptingVariables();
        }
    }
    public int doStartTag()throws JspException {
        // The parent lookup must come before checkAndInitialise, which throws when no enclosing
        // ItemFieldDateValueTag is found.
        m_dateParent = (ItemFieldDateValueTag) findAncestorWithClass(this, ItemFieldDateValueTag.class);
        checkAndInitialise();
        if (m_body) {
            // we are using the default body processing so write out the default that has been built.
            String defaultBody = getEvaluatedDefault(m_envelope);

            try {
                // With m_envelope set, getEvaluatedDefault already wraps this output in both
                // envelopes. That is why doEndTag writes no end envelope in this mode.
                pageContext.getOut().write(defaultBody);
            } catch (IOException writeError) {
                throw MaeUtils.asJspTagException(pageContext, writeError, "writeDefaultBody");
            }
                // We have the default done, nothing more for this tag to do so return SKIP_BODY.
                return TagSupport.SKIP_BODY;
        }
        else {
        	// we want the JSP code to be displayed so process the body
            return BodyTag.EVAL_BODY_BUFFERED;
        }
    }

    private void checkAndInitialise() throws JspException {
        // Order matters here. The parent, part, year bounds and current date must all be known
        // before setUpDateControlVariables computes the list at the end.
        if (m_dateParent == null)
            throw MaeUtils.createJspTagException(pageContext, "NoDateParentFound");
        if (m_datePart == PART_NOTSET)
        	throw MaeUtils.createJspTagException(pageContext, "FieldDatePartNotSet_tagname", getTagName());

       // A missing or empty configured marker keeps the default "selected".
       String selectedMarkup = getPart(TAGNAME, CONFIG_SELECTED);

       if (selectedMarkup != null && selectedMarkup.length() > 0 ) {
           SELECTED_MARKUP = selectedMarkup;
        }
        //make this part display only if the verb is display only.
       if (m_dateParent.getVerbId() == ITagMediator.DISPLAY)
            setDisplayOnly(true);
        else
            setDisplayOnly(false);

       if (m_yearBounds<0) {// only read the configured year bounds when the attribute has not set a valid value.
           try {
               // A missing or non-numeric configured value falls back to YEAR_BOUNDS (20).
               this.m_yearBounds = Integer.parseInt(getPart(getTagName(), this.CONFIG_YEAR_BOUNDS));
           } catch (Exception invalid) {
               this.m_yearBounds = YEAR_BOUNDS;
           }
       }

         /* Month names needs to be global to all these classes, some sort of fairly unlikely synchronize problems could
         * occur here but the very worst case would be that month names get loaded up twice , and that shouldn't do harm to anything.
         */
         synchronized (TAGNAME) {
            if (m_monthNames == null) {
                m_monthNames = new String[12];

                String monthNamesConfig = getPart(TAGNAME, this.CONFIG_MONTH_NAMES);
                if ( monthNamesConfig != null && monthNamesConfig.length() >0) {
                    // Tokens fill months 0-11 in order. If there are fewer than twelve tokens, the
                    // rest become empty strings, and extra tokens are ignored. StringTokenizer
                    // skips empty tokens between adjacent commas, which shifts the later names
                    // forward.
                    StringTokenizer tokenMonths = new StringTokenizer(monthNamesConfig, this.CONFIG_MONTHNAMES_DELIMETER);

                    for (int i=0; i < m_monthNames.length; i++)
                        if ( tokenMonths.hasMoreTokens() )
                            m_monthNames[i] = tokenMonths.nextToken();
                        else
                            m_monthNames[i] = "";
                }
            }
        }
        try {
        	// The part name is appended to the field's variable name, so variable "start" with
        	// part "day" gives "startday". getPostedValueForPart reads the request parameter by
        	// the same rule.
        	m_currentDatePartName = m_dateParent.getCurrentField().getVariableName() + getDatePartName(m_datePart);
            // This is null when the field has no date, and setUpDateControlVariables then uses the
            // current time.
            m_currentDate = m_dateParent.getCurrentDate();

        }catch(AuthorizationException e) {
            throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
        } catch (ResourceException e) {
        	throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
        }
        setUpDateControlVariables();
    }
    // every time we buffer the body out we reset the scripting variables to the next part.
    public int doAfterBody() throws JspException
   {//write out the body contents.
        BodyContent body = getBodyContent();      //get the body content
        try {
            // Each pass copies the buffered body to the enclosing writer and clears the buffer, so
            // the next pass starts empty.
            if (bodyContent != null) {
                // write out the content
                JspWriter out = body.getEnclosingWriter();
                out.write(body.getString());
                body.clearBody();          //clear the buffer
            }
        } catch (Exception ex) {
            throw MaeUtils.asJspTagException(pageContext, ex, "bodyWriteFailed");
        }
        //we have finished the first body iteration so increment the datepart
        m_currentDatePostValue++;
            // if we have finished this part/are display only return SKIP_BODY otherwise return EVAL_BODY_AGAIN.
       if (m_dateParent.getVerbId() == ITagMediator.DISPLAY ||  (m_currentDatePostValue > m_upperBound)) {
            // Display only runs the body once. Otherwise the body repeats for every value from
            // m_lowerBound to m_upperBound inclusive, e.g. 12 passes for month (0-11).
            return TagSupport.SKIP_BODY;
        } else {
        //we haven't   finished yet so reset the scripting variables and return EVAL_BODY_AGAIN
            setUpScriptingVariables();
            return TagSupport.EVAL_BODY_AGAIN;
        }
    }
    /**
     * This method ends the processing of the date part tag, writing out the end envelope
     * when no default body is used and the envelope is requested.
     * @return Always EVAL_PAGE
     */
    @Override
	public int doEndTag() throws JspException {
        	try {
            /* If there is no default body and we have chosen to use the envelope delimiters, the end envelope
             * is written here, matching the start envelope written in doInitBody().
             */
            if (!m_body && m_envelope) {
                    // This applies only when the JSP body was used. With the default body,
                    // getEvaluatedDefault has already included the envelope.
                    String endEnvelope = formatMarkupForPlaceholders(getEndEnvelope(getTagName()));
                    try {
                        pageContext.getOut().write(endEnvelope);
                    } catch (Exception ex) {
                        throw MaeUtils.asJspTagException(pageContext, ex, "envelopeEndFailed");
                    }
            }
        } finally {
            //Make sure that the tag is always cleared even when we fail.
            clearDown();
        }
            return TagSupport.EVAL_PAGE;
    }

    /*************************************************************
     *
     * End processing methods.
     *
     **************************************************************************/

    //***********************************************************************************
    //********************************Private methods************************************
    //***********************************************************************************

    /**  Sets up the bounds of the list and the selected value for the current date part,
    * using the field's date (or today's date when the field has none) in the user's timezone.
    */
    private void setUpDateControlVariables() {
    	// use the calendar class to get today's date when the field has no date.
        Calendar currentDate = Calendar.getInstance();
        // Calendar.getInstance starts at the current time, so a field without a date preselects
        // now.
        if (m_currentDate != null)
            currentDate.setTime(m_currentDate);

        // The zone is applied after setTime, so the instant stays the same and the parts below are
        // read in the user's timezone from the session, when one is stored.
        TimeZone usersTimezone = (TimeZone) pageContext.getSession().getAttribute("cmcusertimezone");
        if(usersTimezone!=null)
            currentDate.setTimeZone(usersTimezone);



        switch (m_datePart) {
                case PART_DAY :
                        // Day always lists 1-31, whatever the month.
                        m_lowerBound = 1;
                        m_upperBound = 31;
                        m_selectedDateValue = currentDate.get(Calendar.DAY_OF_MONTH);
                        break;
                case PART_MONTH :
                        // Month uses Calendar's 0-based index (0 = January), and that index is
                        // also what gets posted.
                        m_lowerBound = 0;
                        m_upperBound = 11;
                        m_selectedDateValue = currentDate.get(Calendar.MONTH);
                        break;
                case PART_YEAR :
                        // Year lists the field's year plus and minus m_yearBounds, so a bound of
                        // 20 gives 41 entries.
                        m_lowerBound = currentDate.get(Calendar.YEAR) - m_yearBounds;
                        m_upperBound = currentDate.get(Calendar.YEAR) + m_yearBounds;
                        m_selectedDateValue = currentDate.get(Calendar.YEAR);
                        break;
                case PART_HOUR :
                        m_lowerBound = 0;
                        m_upperBound = 23;
                        // HOUR_OF_DAY gives 0-23, matching these bounds, unlike the 12-hour HOUR
                        // field.
                        m_selectedDateValue = currentDate.get(Calendar.HOUR_OF_DAY);
                        break;
                case PART_MINUTE :
                        m_lowerBound = 0;
                        m_upperBound = 59;
                        m_selectedDateValue = currentDate.get(Calendar.MINUTE);
                        break;
                case PART_SECOND :
                        m_lowerBound = 0;
                        m_upperBound = 59;
                        m_selectedDateValue = currentDate.get(Calendar.SECOND);
                        break;

        }

          // Iteration starts at the lower bound. In display only mode, this is later overwritten
          // with the selected value.
          m_currentDatePostValue = m_lowerBound;
    }

    /**
     * This is the inverse of getIntDatePart. It gives null for PART_NOTSET or any unknown code.
     */
    private String getDatePartName(int datePart) {
        switch (datePart) {
                case PART_DAY :
                        return  PART_ATTRIBUTE_DAY;

                case PART_MONTH :
                        return PART_ATTRIBUTE_MONTH ;

                case PART_YEAR :
                        return PART_ATTRIBUTE_YEAR;

                case PART_HOUR :
                        return PART_ATTRIBUTE_HOUR;

                case PART_MINUTE :
                        return PART_ATTRIBUTE_MINUTE;

                case PART_SECOND :
                        return PART_ATTRIBUTE_SECOND;
                default:
                    return null;
        }
    }


    /**
     * This is a case-sensitive exact match against the PART_ATTRIBUTE names, and the argument must
     * not be null.
     */
    private static int getIntDatePart(String datePart) {
	    if (datePart.equals(PART_ATTRIBUTE_DAY))
	        return PART_DAY ;
	    else if (datePart.equals(PART_ATTRIBUTE_MONTH))
	        return PART_MONTH;
	    else if (datePart.equals(PART_ATTRIBUTE_YEAR))
	        return PART_YEAR;
	    else if (datePart.equals(PART_ATTRIBUTE_HOUR))
	        return PART_HOUR;
	    else if (datePart.equals(PART_ATTRIBUTE_MINUTE))
	        return PART_MINUTE;
	    else if (datePart.equals(PART_ATTRIBUTE_SECOND))
	        return PART_SECOND;
	    else
	        return PART_NOTSET;
	}

    /***
     * This method sets up the scripting variables for the JSP interaction with this tag:
     * whether the current iteration item is the selected one, its display value and its post value.
     */

    private void setUpScriptingVariables() {
        // These are page-scope attributes, so each pass overwrites the values of the previous
        // entry.
        pageContext.setAttribute(SCRIPT_SELECTED, new Boolean(isCurrentDateValueSelected()));
        pageContext.setAttribute(SCRIPT_CURRENT_VALUE, getCurrentDateValue());
        pageContext.setAttribute(SCRIPT_POST_VALUE, getCurrentDatePostValue());
    }
    /**
     * @see com.brimeria.client.taglib.ItemPartTag#formatMarkupForPlaceholders(java.lang.String)
     */
    public String formatMarkupForPlaceholders(String markup) throws JspException {
        // Placeholders resolve against this tag, so they read whatever current post value the
        // caller has set.
        return processPlaceholders(this, new ItemFieldDatePartFormat (markup));
    }
   //***********************************************************************************
    //*************************Default markup building***********************************
    //***********************************************************************************
    protected String buildDefaultMarkup(String datePart, ItemFieldDateValueTag parentTag) throws JspException {
        // This is used when the parent's default markup holds a part placeholder. Values are set
        // directly instead of through the JSP attribute setters, and the envelope is always
        // included.
        m_datePart = getIntDatePart(datePart);
        m_dateParent = parentTag;
        checkAndInitialise();

        return getEvaluatedDefault(true);
    }

    /**
     *  Builds the markup from the default body of this tag, repeated for every value
     * of the date part unless the parent is display only.
     *
     */

    private String getEvaluatedDefault(boolean includeEnvelope) throws JspException {
        StringBuffer markup = new StringBuffer(1024);
    	String defaultBody = null;

    	try {
    		defaultBody = getDefaultBodyForTag(TAGNAME);
        } catch (IOException ioError){
            throw MaeUtils.asJspTagException(pageContext, ioError, "noDefaultConfig");
        }
        // Unlike the value tag, an empty default body is rejected here as well as a missing one.
        if (defaultBody == null || defaultBody.length() == 0)
        	throw MaeUtils.createJspTagException(pageContext, "nullDefaultBody");


        if (includeEnvelope)
        	markup.append(formatMarkupForPlaceholders(getStartEnvelope(TAGNAME)));

        // Display only renders the default body once with the field's value. Otherwise it renders
        // once per value, setting m_currentDatePostValue before each format so the placeholders
        // see that entry.
        if (m_dateParent.getVerbId() == ITagMediator.DISPLAY) {
 			m_currentDatePostValue = m_selectedDateValue;
 			markup.append(formatMarkupForPlaceholders(defaultBody));
        } else {
			for (int i = m_lowerBound; i <= m_upperBound; i++) {
			    m_currentDatePostValue = i;
			    markup.append(formatMarkupForPlaceholders(defaultBody));
            }
        }
        if (includeEnvelope)
        	markup.append(formatMarkupForPlaceholders(getEndEnvelope(TAGNAME)));

        return markup.toString();
    }

    /**
     * Month post values 0-11 map to the configured names, and any other value maps to an empty
     * string. Hour, minute and second are padded to two digits (7 gives "07"), while day and year
     * stay plain numbers.
     */
    private String convertPostToDisplay(int postValue, int datePart ) {
        if (datePart == PART_MONTH)
            if (postValue >= 0 && postValue < m_monthNames.length )
                return m_monthNames[postValue];
            else return "";
            else if (datePart == PART_HOUR || datePart == PART_MINUTE  ||  datePart == PART_SECOND)
                if ( postValue<10 )
                    return "0" + String.valueOf(postValue);
                else return String.valueOf(postValue);
             else
                 return String.valueOf(postValue);
    }

    protected String getCurrentDateValue() {
        return convertPostToDisplay(m_currentDatePostValue, m_datePart);
    }

    protected String getCurrentDatePostValue()
    {
      // Posted values are unpadded, so hour 7 posts "7" while it displays as "07".
      return String.valueOf(m_currentDatePostValue);
    }

    protected String getCurrentDatePartName(){
    	return m_currentDatePartName;
    }

    protected boolean isCurrentDateValueSelected()
    {
       // The comparison is in post units, so for month it compares 0-based indexes, not names.
       return (m_currentDatePostValue == m_selectedDateValue);
    }

    /*********************************************************************************************************************************
     *
     *  Static methods to be used by the Value Tag and elsewhere from code.
     *
     **********************************************************************************************************************************/
    /**
     * NOTE THIS METHOD IS STATIC AND SHOULD NORMALLY _ONLY_ BE USED FROM WITHIN JAVA CODE !!!
     * A method to get the date part from a request, so that we can create dates in POST bodies on the fly.
     * If the part is not valid, not posted or not a number, -1 will be returned.
     * @param fieldName the name of the field the part belongs to
     * @param partName  the part of the date you want to get
     * @param request the request from which to get the parts
     *
     * @return the posted value of the requested part of the date, or -1.
     */
    protected static int getPostedValueForPart(String fieldName, String partName, HttpServletRequest request) {
        // The request parameter name is the field name followed by the part name, the same rule
        // checkAndInitialise uses to name the control.
        int part = getIntDatePart(partName);
        String dateName = null;
        String value = null;
        int returnValue = -1;

        if (part == PART_NOTSET)
            return -1;

        dateName = fieldName + partName;
        value = request.getParameter(dateName);

        // -1 stands for a missing, unknown or non-numeric value. A posted negative number is
        // returned as is, and callers checking for values below 0 treat it the same way.
        if (value != null ) {
            try {
                returnValue = Integer.parseInt(value);
            } catch (Exception e)  {
                return -1;
            }
        }
        else
            return -1;
        return returnValue;
    }
}
