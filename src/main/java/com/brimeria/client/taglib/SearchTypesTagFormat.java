/*
 * Binds the placeholders of a searchTypes template to the owning SearchTypesTag. formKey yields
 * the fixed "type" key, and formValue yields the preset type's key string. iteration yields the
 * concatenated per-type markup built by doDefaultBody(). SearchTypesTag.buildMarkup() creates one
 * of these per call, with either the preset or the iterating template, and formats an empty
 * string. Every value therefore comes from the tag's state, not from the formatted object.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * A class containing the {@link java.text.Format Format} implementation 
 * and {@code getPlaceholderDefinition()} method for the {@link SearchTypesTag}.
 * 
 */

public class SearchTypesTagFormat extends MsFormat {
    
    // Attributes ------------------------------------------------------------

    private SearchTypesTag m_tag;
    
    // Constructors ----------------------------------------------------------

    /**
     * <p>Creates a new instance of 
     * {@link com.brimeria.client.taglib.SearchTypesTagFormat}.
     * </p>
     */
    public SearchTypesTagFormat( String     thePattern,
                                SearchTypesTag theTag )
    {
        super( thePattern );
        // The tag is read when format runs, not here, so it sees whatever state init() has set by
        // then.
        m_tag = theTag;
    }
    
    // IObjectFormat overrides -----------------------------------------------

    /**
     * @see com.brimeria.client.taglib.MsFormat#getPlaceHolderDefinition()
     */
    public IGetObjectProperty[] getPlaceHolderDefinition() 
    {
        IGetObjectProperty formKey = new IGetObjectProperty()
        {
            public String getName()
            {
                return "formKey";
            }

            public Object get( Object obj )
            throws ResourceException, AuthorizationException
            {
                return SearchTypesTag.FORM_KEY;
            }

        };
        
        
        IGetObjectProperty formValue = new IGetObjectProperty()
        {
            public String getName()
            {
                return "formValue";
            }

            public Object get( Object obj )
            throws ResourceException, AuthorizationException
            {
                // This is an empty string when no preset type was resolved or its key could not be
                // read.
                return m_tag.getPresetTypeId();
            }

        };
        IGetObjectProperty getIteration = new IGetObjectProperty() 
        {
            public String getName() 
            {
                return "iteration";
            }
            public Object get(Object obj) 
            throws ResourceException, AuthorizationException, 
                   JspException 
            {
                
                // The tag's doDefaultBody() walks m_Types, so the tag's init() must already have
                // loaded them.
                return m_tag.doDefaultBody();
            }
        };
        
        return new IGetObjectProperty[] { formKey, formValue, getIteration };
    }
}
