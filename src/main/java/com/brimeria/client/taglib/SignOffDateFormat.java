/*
 * Supplies the placeholder definitions for a sign-off date pattern, one per date part: day, month,
 * year, hours and minutes. Each definition renders its part by building a new
 * ItemSignOffDatePartTag, giving it the stored page context and the current mediator, and
 * returning that tag's markup. The mediator is read when a placeholder is rendered, not when the
 * definitions are built, so setMediator has to run before formatting starts.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class SignOffDateFormat extends MsFormat
{ 
	/**
	 * Assigned only through setMediator; each part tag built by the placeholders gets whatever
	 * value this holds at that moment, null if it was never set.
	 */
	ITagMediator m_ITagMediator;
	/**
	 * Replaced with a new array on every call to getPlaceHolderDefinition.
	 */
	IGetObjectProperty[] m_Gets = null;
	private PageContext m_pageContext = null;

	/**
	 * 
	 * @param thePattern
	 *            Pattern String for the SignOffDate, using placeholders
	 *            such as "day", "month", "year", "hours" and "minutes".
	 * @param currentPageContext
	 *            The page context handed to the date part tags.
	 */
	public SignOffDateFormat( String thePattern, PageContext currentPageContext )
	{
	    super( thePattern );
	    m_pageContext = currentPageContext;
	}
	
	void setMediator( ITagMediator theTagMediator )
	{
	    m_ITagMediator = theTagMediator ;
	}

	
    /**
     * Builds five anonymous getters in the order day, month, year, hours, minutes. Their get
     * methods ignore the object argument, so output depends only on the page context and mediator
     * of this format.
     */
    public IGetObjectProperty[] getPlaceHolderDefinition()
	{
	    final IGetObjectProperty prop_day = new IGetObjectProperty() 
	    {
	        public String getName()
	        {
	            return "day";
	        }
	
	        public Object get( Object obj ) throws ResourceException, AuthorizationException, JspException
	        {
	            String day_markup = null;
	            // A new tag instance per call, so no part state carries over from one render to
	            // the next.
	            ItemSignOffDatePartTag dayTag = new ItemSignOffDatePartTag();

                dayTag.setPart( "day" );
                // The page context comes from the constructor and is shared by all five part tags.
                dayTag.setPageContext( m_pageContext );
                dayTag.setMediator( m_ITagMediator );

                day_markup = dayTag.buildMarkup();

	            return (day_markup);
	        }
	    };

	    IGetObjectProperty prop_month = new IGetObjectProperty() 
	    {
	        public String getName()
	        {
	            return "month";
	        }
	
	        public Object get( Object obj ) throws ResourceException, AuthorizationException, JspException
	        {
	            String month_markup = null;
	            ItemSignOffDatePartTag monthTag = new ItemSignOffDatePartTag();

                monthTag.setPart( "month" );
                monthTag.setPageContext( m_pageContext );
                monthTag.setMediator( m_ITagMediator );

                month_markup = monthTag.buildMarkup();

	            
	            return (month_markup);
	        }
	    };

	    IGetObjectProperty prop_year = new IGetObjectProperty() 
	    {
	        public String getName()
	        {
	            return "year";
	        }
	
	        public Object get( Object obj ) throws ResourceException, AuthorizationException, JspException
	        {
	            String year_markup = null;
                ItemSignOffDatePartTag yearTag = new ItemSignOffDatePartTag();

                yearTag.setPart( "year" );
                yearTag.setPageContext( m_pageContext );
                yearTag.setMediator( m_ITagMediator );

                year_markup = yearTag.buildMarkup();

	            return (year_markup);
	        }
	    };

	    IGetObjectProperty prop_hours = new IGetObjectProperty() 
	    {
	        public String getName()
	        {
	            return "hours";
	        }

	        public Object get( Object obj ) throws ResourceException, AuthorizationException, JspException
	        {
	            String hour_markup = null;
                ItemSignOffDatePartTag hourTag = new ItemSignOffDatePartTag();

                // The placeholder name is "hours" but the part passed to the tag is "hour";
                // patterns use the first, the tag receives the second.
                hourTag.setPart( "hour" );
                hourTag.setPageContext( m_pageContext );
                hourTag.setMediator( m_ITagMediator );

                hour_markup = hourTag.buildMarkup();

	            return (hour_markup);
	        }
	    };

	    IGetObjectProperty prop_minutes = new IGetObjectProperty() 
	    {
	        public String getName()
	        {
	            return "minutes";
	        }

	        public Object get( Object obj ) throws ResourceException, AuthorizationException, JspException
	        {
	            String minute_markup = null;
	            ItemSignOffDatePartTag minuteTag = new ItemSignOffDatePartTag();

	            // Likewise the "minutes" placeholder asks the tag for the part "minute".
	            minuteTag.setPart( "minute" );
	            minuteTag.setPageContext( m_pageContext );
	            minuteTag.setMediator( m_ITagMediator );

	            minute_markup = minuteTag.buildMarkup();

	            return (minute_markup);
	        }
	    };

	    m_Gets = new IGetObjectProperty[] { prop_day, prop_month, prop_year, prop_hours, prop_minutes };
	    return m_Gets;
	}
}
