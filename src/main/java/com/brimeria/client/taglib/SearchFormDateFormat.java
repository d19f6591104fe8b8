/*
 * Renders option lists for a start-date and end-date picker as pattern placeholders, all based on
 * the date captured when the format is built. The constructor reads today's day, month and year
 * once. Every placeholder's get reads those fields, so one instance keeps producing the same
 * selection however long it lives. getPlaceHolderDefinition gives MsFormat seven named
 * placeholders. formKey passes the format target through unchanged, and the other six each build a
 * string of option tags for the day, month or year of either date.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.Calendar;

public class SearchFormDateFormat extends MsFormat {
	/**
	 * Day of month, 1 to 31, as Calendar reports it at construction.
	 */
	private int m_day;
	/**
	 * Zero-based month from Calendar.MONTH, where 0 is January, so comparisons against it subtract
	 * one from the 1-based option value.
	 */
	private int m_month;
	private int m_year;
	
	/**
	 * English month names indexed 0 to 11, matching Calendar.MONTH; they do not vary with locale.
	 */
	private static String[] s_months =
	  {"January", "February", "March", "April", "May", "June",
	   "July", "August", "September", "October", "November",
	   "December"};
	
	public SearchFormDateFormat(String pattern) {
		super(pattern);
		// Calendar.getInstance uses the JVM's default time zone and locale, so the preselected
		// date follows that zone.
		Calendar right_now = Calendar.getInstance();
		m_day = right_now.get(Calendar.DAY_OF_MONTH);
		m_month = right_now.get(Calendar.MONTH);
		m_year = right_now.get(Calendar.YEAR);
	}
	
	@Override
	public IGetObjectProperty[] getPlaceHolderDefinition() {
		// Returns the target itself, so whatever value is passed to format fills this placeholder.
		IGetObjectProperty formKey =
		  new IGetObjectProperty() {
		  	@Override
			public String getName() {
		      return "formKey";
			}
			
	        @Override
			public Object get(Object target)
	          throws ResourceException, AuthorizationException {
        	   return target;
	        }
	      };
		
		IGetObjectProperty iterate_optiontag_startdate_day = 
		 new IGetObjectProperty() {
				@Override
				public String getName() {
					return "iterate_optiontag_startdate_day";
				}
				
			    @Override
				public Object get(Object target)
						  throws ResourceException, AuthorizationException {
					
					StringBuffer buf = new StringBuffer("");
					
					// Offers 1 through 31 for every month; the option equal to today's day carries
					// the selected attribute.
					for(int i=1; i<=31 ; i++ ) {
						
						buf.append("<option value=" +i);
						if(i == m_day) {
							buf.append(" selected");
						}				
						buf.append(">" +i);	
					}				
					return buf.toString();
				}
			};
				
	 	IGetObjectProperty iterate_optiontag_startdate_month = 
	     new IGetObjectProperty() {
	    	@Override
			public String getName() {
				return "iterate_optiontag_startdate_month";
	    	}
	    
		    @Override
			public Object get(Object target)
			  				throws ResourceException, AuthorizationException {
				 
		    	StringBuffer buf = new StringBuffer("");
		    	
				// Option values are 1-based while m_month is 0-based: if today is in March,
				// m_month is 2, and the option with value 3, labelled March, is selected.
				for(int i=1; i<=12 ; i++ ) {
							
					buf.append("<option value=" +i);
					if(i-1 == m_month) {
						buf.append(" selected");
					}				
					buf.append(">" +s_months[i-1]);
				}				
		 		return buf.toString();
			}
	     };
	     
		IGetObjectProperty iterate_optiontag_startdate_year = 
	     new IGetObjectProperty() {
	     	@Override
			public String getName() {
	     		return "iterate_optiontag_startdate_year";
	     	}
	 
			@Override
			public Object get(Object target)
				  			throws ResourceException, AuthorizationException {
				
				StringBuffer buf = new StringBuffer("");
		
				//Outputs the years from 10 before the current year to 5 after it, preselecting last year
				for(int i=m_year-10; i<=m_year + 5; i++) {
					// The range holds sixteen years; for a current year Y the selected option is
					// Y-1, the eleventh in the list.
					buf.append("<option value=" +i);
					if(i == m_year-1 ) {
							buf.append(" selected");
					}
				     buf.append(">" +i);
				}				
				return buf.toString();
			}
		};
		
		IGetObjectProperty iterate_optiontag_enddate_day = 
		 new IGetObjectProperty() {
				@Override
				public String getName() {
					return "iterate_optiontag_enddate_day";
				}
				
				@Override
				public Object get(Object target)
						throws ResourceException, AuthorizationException {
						
					StringBuffer buf = new StringBuffer("");
						
					// Same day list as the start date, also preselecting today's day.
					for(int i=1; i<=31 ; i++ ) {
							
						buf.append("<option value=" +i);
						if(i == m_day) {
							buf.append(" selected");
						}				
						buf.append(">" +i);	
					}				
					return buf.toString();
				}
			};
					
		 	IGetObjectProperty iterate_optiontag_enddate_month = 
		     new IGetObjectProperty() {
		    	@Override
				public String getName() {
					return "iterate_optiontag_enddate_month";
		    	}
		    	
			    @Override
				public Object get(Object target)
				  				throws ResourceException, AuthorizationException {
					 
			    	StringBuffer buf = new StringBuffer("");		
			    	
					// Identical to the start-month list, selecting the current month.
					for(int i=1; i<=12 ; i++ ) {
								
						buf.append("<option value=" +i);
						if(i-1 == m_month) {
							buf.append(" selected");
						}				
						buf.append(">" +s_months[i-1]);
					}				
			 		return buf.toString();
				}
			 };
			     
			IGetObjectProperty iterate_optiontag_enddate_year = 
		     new IGetObjectProperty() {
		    	@Override
				public String getName() {
		    		return "iterate_optiontag_enddate_year";
		    	}
		    	
				@Override
				public Object get(Object target)
					  			throws ResourceException, AuthorizationException {
						
					StringBuffer buf = new StringBuffer("");
				
					// Same sixteen-year range as the start year, but the current year itself is
					// preselected, so by default the two dates span the year that ends today.
					for(int i=m_year-10; i<=m_year + 5; i++)	{
						buf.append("<option value=" +i);
						if(i == m_year) {
								buf.append(" selected");
						}
					 buf.append(">" +i);
				}				
				return buf.toString();
				}
			};

	    
	    return new IGetObjectProperty[] {formKey, 
	    		iterate_optiontag_startdate_day,
	    		iterate_optiontag_startdate_month,
	    		iterate_optiontag_startdate_year,
	    		iterate_optiontag_enddate_day,
	    		iterate_optiontag_enddate_month,
	    		iterate_optiontag_enddate_year
	    };
	}
}
