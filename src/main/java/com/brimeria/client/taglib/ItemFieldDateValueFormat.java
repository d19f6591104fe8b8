/*
 * Fills the date value tag's markup by replacing placeholders named day, month, year, hour, minute
 * and second with generated date-part markup. Each placeholder getter passes its part name to
 * processDatePart, which builds a fresh ItemFieldDatePartTag bound to the owning
 * ItemFieldDateValueTag and the page context, and returns that tag's default markup with its
 * envelope.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * ItemFieldDateValueFormat extends MsFormat to perform the replacement of Place Holders
 * available on the ItemFieldDateValueTag, one for each date part.
 */

public class ItemFieldDateValueFormat  extends MsFormat {

	/**
	 * Replaced with a new array of six getters on every call to getPlaceHolderDefinition.
	 */
	IGetObjectProperty[] m_Gets = null;
	private ItemFieldDateValueTag m_mainTag = null;
	private PageContext m_pageContext = null;

	/**
	 * mainTag supplies the verb, current field and date that every part reads; pageContext is
	 * handed on to each part tag, because a part tag made here has no page context of its own.
	 */
	public ItemFieldDateValueFormat (String thePattern, ItemFieldDateValueTag mainTag, PageContext pageContext) {
		super(thePattern);
		m_mainTag = mainTag;
		m_pageContext = pageContext;
	}

	/**
	 * @see com.brimeria.client.taglib.MsFormat#getPlaceHolderDefinition()
	 */
	@Override
	public IGetObjectProperty[] getPlaceHolderDefinition() {
	    //----------------------------Getters--------------------------------

        IGetObjectProperty datePartDay = new IGetObjectProperty() {
            public String getName() {
                return ItemFieldDatePartTag.PART_ATTRIBUTE_DAY;
            }

            // The obj argument is ignored; the value comes from m_mainTag.
            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
               return processDatePart(ItemFieldDatePartTag.PART_ATTRIBUTE_DAY);
            }
        };
        IGetObjectProperty datePartMonth = new IGetObjectProperty() {
            public String getName() {
                return ItemFieldDatePartTag.PART_ATTRIBUTE_MONTH;
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
               return processDatePart(ItemFieldDatePartTag.PART_ATTRIBUTE_MONTH);
            }
        };

        IGetObjectProperty datePartYear = new IGetObjectProperty() {
            public String getName() {
                return ItemFieldDatePartTag.PART_ATTRIBUTE_YEAR;
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
               return processDatePart(ItemFieldDatePartTag.PART_ATTRIBUTE_YEAR);
            }
        };

        IGetObjectProperty datePartHour = new IGetObjectProperty() {
            public String getName() {
                return ItemFieldDatePartTag.PART_ATTRIBUTE_HOUR;
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
               return processDatePart(ItemFieldDatePartTag.PART_ATTRIBUTE_HOUR);
            }
        };

        IGetObjectProperty datePartMinute = new IGetObjectProperty() {
            public String getName() {
                return ItemFieldDatePartTag.PART_ATTRIBUTE_MINUTE;
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
               return processDatePart(ItemFieldDatePartTag.PART_ATTRIBUTE_MINUTE);
            }
        };

        IGetObjectProperty datePartSecond = new IGetObjectProperty() {
            public String getName() {
                return ItemFieldDatePartTag.PART_ATTRIBUTE_SECOND;
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
               return processDatePart(ItemFieldDatePartTag.PART_ATTRIBUTE_SECOND);
            }
        };



		m_Gets = new IGetObjectProperty[] { datePartDay,
				datePartMonth, datePartYear, datePartHour, datePartMinute, datePartSecond } ;
		return m_Gets;
	}


	 /**
	  * A new part tag per call keeps one part's bounds and selection from leaking into the next.
	  * For an edit verb the body repeats once per value, so month yields 12 copies (0 to 11) and
	  * year with the default bound of 20 yields 41; for display it appears once, at the selected
	  * value.
	  */
	 protected String processDatePart(String datePart) throws JspException {
        ItemFieldDatePartTag partTag = new ItemFieldDatePartTag();
        // Must come before buildDefaultMarkup, which reads configuration, the session timezone and
        // the output context through it.
        partTag.setPageContext(m_pageContext);
		return partTag.buildDefaultMarkup(datePart, this.m_mainTag);
	 }
}
