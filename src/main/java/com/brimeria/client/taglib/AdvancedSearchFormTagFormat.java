/*
 * Supplies the placeholder set for the default body of the advanced search form, where every value
 * comes from the tag mediator and none comes from the object being formatted.
 * AdvancedSearchFormTag.doDefaultBody builds one of these from the advancedSearchForm.body
 * pattern, with itself as mediator, and formats an empty string into its output buffer. Each of
 * the fourteen anonymous properties returns its own placeholder name from getName and passes that
 * same name to evaluateColleague. A placeholder therefore gets its value from the colleague
 * registered on the mediator under exactly that name.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/** 
 * Formatter for the default body of the advanced search form; each placeholder is resolved by the
 * mediator's colleague of the same name.
 */
public class AdvancedSearchFormTagFormat extends MsFormat
{
    /**
     * Set once in the constructor and read by every property at format time. Values therefore
     * reflect the mediator's colleagues as they are when format runs, not when the formatter is
     * built.
     */
    private TagMediatorImpl m_mediator = null;

    /**
     * The pattern goes to MsFormat, and the mediator is kept for the placeholder properties below.
     */
    public AdvancedSearchFormTagFormat(String thePattern, TagMediatorImpl mediator)
    {
        super(thePattern);
        m_mediator = mediator;
    }

    /**
     * A fresh set of property objects is built on each call. Each is an inner class, so it reaches
     * m_mediator of this formatter instance.
     */
    public IGetObjectProperty[] getPlaceHolderDefinition()
    {
        IGetObjectProperty colleagueSearchFreeText = new IGetObjectProperty() {
            public String getName()
            {
                return "searchFreeText";
            }
            
            // The obj argument is ignored, which is why the tag can format an empty string. Any
            // ResourceException, AuthorizationException or JspException from evaluateColleague
            // passes straight through.
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueSearchItemName = new IGetObjectProperty() {
            public String getName()
            {
                return "searchItemName";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        IGetObjectProperty colleagueSearchTypes = new IGetObjectProperty() {
            public String getName()
            {
                return "searchTypes";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        // The placeholder and colleague name is the singular searchCollection, so the pattern and
        // the colleague registration must both use that spelling.
        IGetObjectProperty colleagueSearchCollections = new IGetObjectProperty() {
            public String getName()
            {
                return "searchCollection";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        // As with searchCollection, the name here is the singular searchLocale.
        IGetObjectProperty colleagueSearchLocales = new IGetObjectProperty() {
            public String getName()
            {
                return "searchLocale";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        IGetObjectProperty colleagueSearchAuthors = new IGetObjectProperty() {
            public String getName()
            {
                return "searchAuthors";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        IGetObjectProperty colleagueSearchGroups = new IGetObjectProperty() {
            public String getName()
            {
                return "searchGroups";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        IGetObjectProperty colleagueSearchStatuses = new IGetObjectProperty() {
            public String getName()
            {
                return "searchStatuses";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        IGetObjectProperty colleagueSearchDateRange = new IGetObjectProperty() {
            public String getName()
            {
                return "searchDateRange";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        IGetObjectProperty colleagueSearchResultsPerPage = new IGetObjectProperty() {
            public String getName()
            {
                return "searchResultsPerPage";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueSearchMaxResults = new IGetObjectProperty() {
            public String getName()
            {
                return "searchMaxResults";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueSearchSortOrder = new IGetObjectProperty() {
            public String getName()
            {
                return "searchSortOrder";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        // This name has no search prefix; the pattern must say itemIndexes to reach this
        // colleague.
        IGetObjectProperty colleagueItemIndexes = new IGetObjectProperty() {
            public String getName()
            {
                return "itemIndexes";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        IGetObjectProperty colleagueSearchPreParseBypass = new IGetObjectProperty() {
            public String getName()
            {
                return "searchPreParseBypass";
            }
            
            public Object get(Object obj)
                throws ResourceException, AuthorizationException, JspException
            {
                return m_mediator.evaluateColleague(getName());
            }
        };
        
        // The array holds all fourteen properties. A placeholder name that has no entry here has
        // no property definition in this formatter.
        return new IGetObjectProperty[] {   
                        colleagueSearchFreeText,
                        colleagueSearchItemName, 
                        colleagueSearchTypes, 
                        colleagueSearchCollections, 
                        colleagueSearchLocales, 
                        colleagueSearchAuthors, 
                        colleagueSearchGroups, 
                        colleagueSearchStatuses, 
                        colleagueSearchDateRange,
                        colleagueSearchResultsPerPage, 
                        colleagueSearchMaxResults, 
                        colleagueSearchSortOrder,
                        colleagueItemIndexes,
                        colleagueSearchPreParseBypass
                };
    }//getPlaceHolderDefinition

}
