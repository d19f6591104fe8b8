/*
 * Supplies the placeholders for the XPath search templates by reading the current state of a
 * SearchXPathTag. xpathkey and exprkey carry the index of the current criterion, while xmlcountkey
 * and xmlcount carry the hidden field's name and the number of criteria.
 * SearchXPathTag.buildMarkup() formats one instance repeatedly while advancing the tag's index.
 * For example, with setCriteria(3) it emits xpath0/expr0, xpath1/expr1 and xpath2/expr2.
 * doHidden() formats a separate instance once for the count field.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * A class containing the {@link java.text.Format Format} implementation 
 * and {@code getPlaceholderDefinition()} method for the {@link SearchXPathTag}.
 * 
 * 
 */

public class SearchXPathTagFormat extends MsFormat {
    
    // Attributes ------------------------------------------------------------

    private SearchXPathTag m_tag;
    
    // Constructors ----------------------------------------------------------

    /**
     * <p>Creates a new instance of 
     * {@link com.brimeria.client.taglib.SearchXPathTagFormat}.
     * </p>
     */
    public SearchXPathTagFormat( String     thePattern,
                                SearchXPathTag theTag )
    {
        super( thePattern );
        // Values are pulled from the tag at format time, so a single instance reflects each change
        // to its index.
        m_tag = theTag;
    }
    
    // IObjectFormat overrides -----------------------------------------------

    /**
     * @see com.brimeria.client.taglib.MsFormat#getPlaceHolderDefinition()
     */
    public IGetObjectProperty[] getPlaceHolderDefinition() 
    {
        IGetObjectProperty xpathkey = new IGetObjectProperty() 
        {
            public String getName() 
            {
                return "xpathkey";
            }
            public Object get(Object obj) 
            throws ResourceException, AuthorizationException, 
                   JspException 
            {                
                // With the tag's index at 2, this yields "xpath2".
                return m_tag.getXPathKey();
            }
        };
        IGetObjectProperty exprkey = new IGetObjectProperty() 
        {
            public String getName() 
            {
                return "exprkey";
            }
            public Object get(Object obj) 
            throws ResourceException, AuthorizationException, 
                   JspException 
            {                
                return m_tag.getExprKey();
            }
        };
        IGetObjectProperty xmlcountkey = new IGetObjectProperty() 
        {
            public String getName() 
            {
                return "xmlcountkey";
            }
            public Object get(Object obj) 
            throws ResourceException, AuthorizationException, 
                   JspException 
            {                
                // The constant "xmlcount" is the request key under which the criteria count is
                // submitted.
                return m_tag.getXMLCountKey();
            }
        };
        IGetObjectProperty xmlcount = new IGetObjectProperty() 
        {
            public String getName() 
            {
                return "xmlcount";
            }
            public Object get(Object obj) 
            throws ResourceException, AuthorizationException, 
                   JspException 
            {                
                // After setCriteria(3), this yields "3". The default is "1".
                return m_tag.getXMLCountStr();
            }
        };
        return new IGetObjectProperty[] { exprkey, xpathkey, xmlcountkey, xmlcount };
    }
}
