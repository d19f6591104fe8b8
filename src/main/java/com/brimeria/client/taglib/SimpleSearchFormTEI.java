package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;

public class SimpleSearchFormTEI
    extends
    TagExtraInfo
{

    /**
     * <code>isValid</code> checks whether the current invocation is valid.
     * This implementation checks that at least one of the following attributes
     * is not null: <code>name</code>, <code>site</code>.
     * 
     * @param td
     *            a <code>TagData</code> value for all the attributes of the
     *            current invocation.
     * @return true if <code>name</code> or <code>site</code> is given.
     */
    public boolean isValid( TagData td )
    {
        // Returning false makes the JSP container reject the page at translation time, so at least
        // one of the two attributes is required.
        if  ( ( td.getAttribute( "name" ) == null ) && ( td.getAttribute( "site" ) == null ) ) 
        {
            return ( false );
        }
        
        return ( true );
    }
}
