package com.brimeria.client.taglib;

import com.brimeria.client.IEditable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Part of the search tags family, which implement control of searches done within MAE. 
 */
public class AdvancedSearchFormTag
        extends AbstractSearchFormTag
        implements IItemTagMediator, ISiteTagMediator
{
    /** TLD name of the tag */
    public static final String TAG_NAME = "advancedSearchForm";
 
    /** scripting variable name for the formatted 'hidden' part of the form */
    public static final String SCRIPT_VARIABLE_POST_MARKER = "postMarker";

    /**
     * Scripting variable name containing the tag 'target' setting. The variable will contain the value of what
     * was set in the target.
     */
    public static final String SCRIPT_VARIABLE_TARGET = "target";

    /**
     * Formatters are cached per markup part and shared by all instances, which is why the map is
     * synchronized.
     */
    private static final Map s_formatters = Collections.synchronizedMap(new HashMap());

    // all reset in clearDown()
    private String m_body;      // name of message containing the body 
    private String m_envelope;  // name of message containing the envelope, or default
    
    
    
    //-------------------------- TagMediator -------------------------------------
    //----------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void clearDown()
    {
        super.clearDown();

        m_body = null;
        m_envelope = null;
    }//clearDown


    //--------------------------- TAG ATTRIBUTE SETTER METHODS -----------------------------------------------------

    /**
     * Sets the message name for the body message, which may be specified in the TLD.  It may also be specified as
     * "default" which will instruct the tag to use its own default settings.
     * 
     * @param theBody message name, or the value "default"
     */
    public void setBody(String theBody)
    {
        m_body = theBody;
    }//setBody


    /**
     * Sets the message name for the envelope message, which may be specified in the TLD.  It may also be specified as
     * "default" which will instruct the tag to use its own default settings.
     * 
     * @param theEnvelope message name, or the value "default"
     */
    public void setEnvelope(String theEnvelope)
    {
        m_envelope = theEnvelope;
    }//setEnvelope

    //-----------------------------  IMPLEMENTATION OF interface IMediator -----------------------------------

    /**
     * {@inheritDoc}
     * Always null for this tag.
     */
    IEditable getEditableTarget()
    {
        return null;
    }

    /** {@inheritDoc} */
    public int doStartTag() throws JspException
    {
        // init() must run first, because the placeholders and envelope read the search key, value,
        // view and version that it sets.
        init();
        
        // the script variables need to be set first
        setScriptingVariables();

        // output the default start envelope
        if (isEnvelopeDefault())
        {
            // The envelope start is written only when the envelope is "default". Any other value,
            // including null, leaves the envelope to the page.
            write(doEnvelopeStart());
        }

        // output the body
        if (isBodyDefault())
        {
            // The default body replaces the JSP body, so the written body is skipped.
            doDefaultBody();
            return SKIP_BODY;
        }
        else
        {
            // EVAL_BODY_AGAIN has the same value as EVAL_BODY_BUFFERED, so the body is buffered
            // and then written out in doAfterBody.
            return EVAL_BODY_AGAIN;
        }
    }//doStartTag


    /** {@inheritDoc} */
    public int doEndTag() throws JspException
    {
        try
        {
            if (isEnvelopeDefault())
            {
                write(doEnvelopeEnd());
            }
            return EVAL_PAGE;
        }
        finally
        {
            // clearDown runs in finally, so state is reset even if writing the envelope end
            // throws.
            clearDown();
        }
    }//doEndTag


    public int doAfterBody() throws JspException
    {
        // The default envelope does not use the body, so it is a literal element of the form.
        // But that which is specified by the override in the JSP (via the 'body' attribute)
        // will be output here.
        writeOutBodyContent();
    
        // Returning SKIP_BODY means the body is evaluated only once.
        return SKIP_BODY;

    }//doAfterBody


    /**
     * Both values go into page scope under the names that AdvancedSearchFormTEI declares as NESTED
     * variables.
     */
    private void setScriptingVariables() throws JspException
    {
        // the formatted 'hidden' part of the form, passed along in the post
        String postMarker = formatPlaceholder("hidden", this);
        pageContext.setAttribute (SCRIPT_VARIABLE_POST_MARKER, postMarker);

        // the processed target string
        pageContext.setAttribute (SCRIPT_VARIABLE_TARGET, getTarget());
    }


    /** {@inheritDoc} */
    public int getVerbId()
    {
        return ITagMediator.SEARCH;
    }//getVerbId


    /** {@inheritDoc} */
    String getTagname()
    {
        return TAG_NAME;
    }//getTagname

    // ------------------------- 
    // Internal methods
    // ------------------------- 

    public void doDefaultBody() throws JspException
    {
        StringBuffer resultMarkup = new StringBuffer();
        AdvancedSearchFormTagFormat search_form_format = null;
        String pattern = getDefaultBody(TAG_NAME + ".body");

        // default JSP body markup is formatted against the item search form     
        search_form_format = new AdvancedSearchFormTagFormat(pattern, this);
        search_form_format.format("", resultMarkup);
        write(resultMarkup.toString());

    }//doDefaultBody 
    

    String doEnvelopeStart() throws JspException
    {
        SearchEnvelopeFormat format = getEnvelopeFormatter("envelope.start");
        return format.format(this, null).toString();
    }//doEnvelopeStart


    String doEnvelopeEnd()
    {
        return getEndEnvelope(TAG_NAME);
    }//doEnvelopeEnd


    private boolean isBodyDefault()
    {
        // Only the exact value "default" selects the built-in body. Null or any other name means
        // the JSP supplies the body.
        return "default".equals(m_body);
    }


    private boolean isEnvelopeDefault()
    {
        return "default".equals(m_envelope);
    }
    
    void setUpColleague (ITagColleague colleague)
    {
        colleague.setMediator(this);
    }//setUpColleague


    /**
     * Formats the named part of the default markup against the given object.
     * 
     * @param thePlaceholderValue name of the markup part, such as 'envelope.start' or 'hidden'
     */
    public String formatPlaceholder(String thePlaceholderValue, Object theItem) throws JspException
    {
        SearchEnvelopeFormat format = getEnvelopeFormatter(thePlaceholderValue);
        return format.format(theItem, null).toString();
    }//formatPlaceholder 

    
    /**
     * If two threads miss the same part at once, each builds a formatter and the last put wins.
     * Later calls reuse the cached one.
     */
    private static SearchEnvelopeFormat getEnvelopeFormatter(String part)
    {
        SearchEnvelopeFormat format = (SearchEnvelopeFormat) s_formatters.get(part);
        if (format == null)
        {
            String markup = Defaults.getPart(TAG_NAME, part);
            format = new SearchEnvelopeFormat(markup);
            s_formatters.put(part, format);
        }

        return format;
    }//getEnvelopeFormatter 

}//AdvancedSearchFormTag
