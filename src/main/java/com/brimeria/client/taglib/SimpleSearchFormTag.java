/*
 * Renders a simple search form in one step: doStartTag prints the formatted "body" part, with this
 * tag as the argument, and skips the tag body. Formats are built from Defaults markup for the
 * "simpleSearchForm" tag and cached per part name in a map shared by all instances.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IEditable;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;

public class SimpleSearchFormTag
    extends
    AbstractSearchFormTag
{

    /**
     * Name of this tag.
     */
    static final String TAG_NAME    = "simpleSearchForm";

    /**
     * Keyed by part name; entries are added on first use and never removed.
     */
    private static final Map s_formatters = Collections.synchronizedMap( new HashMap() );

    /**
     * Starts off the <code>simpleSearchForm</code> tag
     */

    public int doStartTag() throws JspException
    {
        try
        {
            init();
            pageContext.getOut().print( formatPlaceholder( "body", this ) );

            // Any tag body is skipped; the form output comes entirely from the cached markup.
            return ( SKIP_BODY );
        }
        catch  ( IOException exc )
        {
            throw MaeUtils.asJspTagException( pageContext, exc, "chainedException_excMsg" );
        }
    }

    String getTagname()
    {
        return ( TAG_NAME );
    }

    /**
     * This tag cannot act as a mediator, so both this method and getEditableTarget throw
     * IllegalStateException.
     */
    void setUpColleague( ITagColleague colleague )
    {
        throw new IllegalStateException( Messages.getMessage( "tagCanNotBeMediator", Locale.getDefault() )
                .format( null ) );
    }

    IEditable getEditableTarget()
    {
        throw new IllegalStateException( Messages.getMessage( "tagCanNotBeMediator", Locale.getDefault() )
                .format( null ) );
    }

    public String formatPlaceholder( final String part, final Object arg ) throws JspException
    {
        SearchEnvelopeFormat format = getFormatter( part );

        return ( format.format( arg, null ).toString() );
    }

    private static SearchEnvelopeFormat getFormatter( final String part )
    {
        SearchEnvelopeFormat format = (SearchEnvelopeFormat)s_formatters.get( part );
        String markup;

        // On a miss the markup is looked up and parsed, then the format is reused for later calls
        // with the same part.
        if  ( format == null )
        {
            markup = Defaults.getPart( TAG_NAME, part );
            format = new SearchEnvelopeFormat( markup );

            s_formatters.put( part, format );
        }

        return ( format );
    }
}
