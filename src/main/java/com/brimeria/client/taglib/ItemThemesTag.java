package com.brimeria.client.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.IItem;
import com.brimeria.client.ITheme;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This class provides the implementation for the <code>&lt;ItemThemes&gt;</code>
 * JSP tag.
 *
 * @see com.brimeria.client.taglib.TagColleagueImpl
 * @see com.brimeria.client.taglib.ItemThemesTEI
 */
public class ItemThemesTag extends TagColleagueImpl
{
    // Name used by the registration process.
    private static final String TAGNAME = "ItemThemes";
    
    /**
     * Both default patterns are read once, when the class loads, and every instance shares them.
     * processDefaultBody builds fresh formats from them on each call.
     */
    private static final String DEFAULT_BODY_PATTERN =
        Defaults.getDefaultBody("ItemThemes.body");
        
    private static final String DEFAULT_ITERATION_BODY =
        Defaults.getDefaultBody("ItemThemes.body.iteration");

    /**
     * The escape character lets a field name in the fields attribute hold a literal comma. It is
     * stripped from each token before the name is matched.
     */
    private static final char ESCAPE_CHAR = '#';
    private static final char DELIM_CHAR  = ',';

    private String      m_Body;
    private String      m_Envelope;

    /**
     * -1 means no verb has been read yet. doStartTag replaces it with the mediator's verb id.
     */
    private int         m_Verb = -1;
    /**
     * Index of the theme now exposed to the body or being formatted. clearDown puts it back to 0,
     * so the next use starts at the first theme.
     */
    private int         m_Index = 0;
    private IItem       m_Item;

    private boolean     m_DefaultEnvelope;
    /**
     * If this is null or empty after the lookup, the tag writes no body output.
     */
    private ITheme[]    m_Themes;

    private String      m_StringFields;
    /**
     * Stays null when no fields attribute is given. That null is passed as is to getThemes.
     */
    private IFieldDef[] m_Fields;

    /**
     * Same value setThemeScope stores for "free", so an unset scope behaves like "free".
     */
    private int m_Scope = 4;
    private boolean m_ShowFullThemes = true;
    /**
     * Stays 0 when setNumThemes is given null. It is passed unchanged to getThemes.
     */
    private int m_NumThemes;

    private MsFormat defaultFormat;
    private MsFormat defaultIterationFormat;

    /**
     * Sets the body.
     *
     * @param   body A String representing the body of the tag.
     */
    public void setBody(String body)
    {
        m_Body = body;
    }

    /**
     * Sets the envelope.
     *
     * @param  envelope The envelope condition.
     */
    public void setEnvelope(String envelope)
    {
        m_Envelope = envelope;
    }

    /**
     * Sets the scope of themes to get back
     *
     * @param scope String specifying the scope for
     *    this field
     */
    public void setThemeScope ( String scope )
        throws JspTagException
    {
        // scope must not be null. Matching ignores case, so "FIELD" also selects 2. Any other
        // value throws, naming the gistScope parameter.
        if ( scope.equalsIgnoreCase( "field" ) )
        {
            m_Scope = 2;
        }
        else if ( scope.equalsIgnoreCase( "name" ) )
        {
            m_Scope = 1;
        }
        else if ( scope.equalsIgnoreCase( "free" ) )
        {
            m_Scope = 4;
        }
        else // must be one of the above
        {
            throw MaeUtils.createJspTagException(this.pageContext,
                "parameterNotValid_param_value",
                new Object[] {scope, "gistScope"});
        }
    }

    /**
     * Sets the number of themes to return
     *
     * @param themes Integer number of themes to return
     */
    public void setNumThemes ( Integer themes )
    {
        // A null argument keeps the current count, which is 0 after clearDown.
        if ( themes != null )
            m_NumThemes = themes.intValue();
    }

    /**
     * Sets whether or not full themes should be returned.
     *
     * @param showFullThemes String representing a
     * boolean indicating whether or not full themes
     * should be returned.
     */
    public void setShowFullThemes ( String showFullThemes )
        throws JspTagException
    {
        m_ShowFullThemes = MaeUtils.jspBooleanValueOf(
            showFullThemes, this.pageContext, "showFullThemes" );
    }

    /**
     * Sets a pre-determined collection of IFields to
     *  send back to back to the server
     *
     * @param theFields A String representing a list
     *  of comma delimited fields to return back.
     *  If this string contains one or more white
     *  spaces between the commas, the white spaces will
     *  be ignored.  The following list:
     *  "title, body, synopsis" would be equivalent
     *  to "title   ,body,  synopsis".
     */
    public void setFields(String theFields)
    {
        // The string is stored raw. Splitting, unescaping and trimming happen in doStartTag, once
        // the item type is known.
        m_StringFields = theFields;
    }

    /**
     * Clears instance variables.  The setting of values
     * that may be set in the tag attributes should be
     * cleared to allow stateless pooling of these objects.
     */
    public void clearDown()
    {
        // Every attribute-backed field is reset, so a pooled instance carries nothing into its
        // next use.
        super.clearDown();
        m_Body          = null;
        m_Envelope      = null;
        m_DefaultEnvelope = false;
        m_Item          = null;
        m_Themes        = null;
        m_StringFields  = null;
        m_Fields        = null;
        m_Verb          = -1;
        m_Scope         = 4;
        m_Index         = 0;
        m_ShowFullThemes = true;
        m_NumThemes      = 0;
        defaultFormat = null;
        defaultIterationFormat = null;
    }

    /**
     * Processes the start tag.
     *
     * @return  int Indication of how to handle the remainder of this tag.
     * @exception   javax.servlet.jsp.JspException if there is an error
     *          handling the start tag
     */
    public int doStartTag() throws JspException
    {
        int tagFlag = 0;
        // The mediator is checked only after register() has run, so the call must stay before the
        // check.
        register();
        if (m_ITagMediator == null)
        {
            throw MaeUtils.createJspTagException(this.pageContext, "tagMediatorNotFound");
        }

        m_Verb = m_ITagMediator.getVerbId();

        // Only the display verb produces output
        if (m_Verb != ITagMediator.DISPLAY)
        {
            return SKIP_BODY;
        }

        // Only an item mediator can supply the item whose themes are listed. Any other mediator
        // type throws in the else branch.
        if (m_ITagMediator instanceof IItemTagMediator)
        {
            IItemTagMediator mediator = (IItemTagMediator) m_ITagMediator;

            m_Item = mediator.getItem();
            if (m_Item == null)
            {
                throw MaeUtils.createJspTagException(this.pageContext, "mediatorItemNotFound");
            }

            //Make sure that the body wrapper exists if we need it
            String config_before_body = null;

            // The opening envelope is written before the themes are fetched, so it appears even
            // when the lookup finds nothing. doEndTag writes the closing half only when
            // m_DefaultEnvelope is true.
            if (isEnvelopeDefault())
            {
                m_DefaultEnvelope = true;
                config_before_body = getConfigBeforeBody();
                try
                {
                    this.pageContext.getOut().write(config_before_body);
                }
                catch (Exception ex)
                {
                    throw MaeUtils.asJspTagException(this.pageContext,
                                                    ex, "envelopeStartFailed");
                }
            }
            else
            {
                m_DefaultEnvelope = false;
            }

            try
            {
                // An empty fields string is treated like an absent one and leaves m_Fields null.
                if (m_StringFields != null && ! m_StringFields.equals(""))
                {
                    IFieldDef[] typeFields = m_Item.getType().getFieldDefinitions();
                    Vector preset_fields = new Vector();

                    // Each token is trimmed after splitting. Example: "title , body" yields "title
                    // " and " body", which match as "title" and "body".
                    String[] tokens = MaeUtils.split(
                        m_StringFields, DELIM_CHAR /*delimeter*/,
                        ESCAPE_CHAR /* escape character */);

                    // Go through all the passed in field names and
                    // find a match in the list of all IFields
                    for (int i=0; i<tokens.length; i++)
                    {
                        String fieldName = MaeUtils.removeEscapeChar(
                            tokens[i], ESCAPE_CHAR).trim();

                        // Names must equal a variable name exactly, including case. An unknown
                        // name is dropped without error, and a repeated name adds the same
                        // definition twice.
                        for (int j=0; j<typeFields.length; j++)
                        {
                            if (typeFields[j].getVariableName().equals(fieldName))
                            {
                                preset_fields.add(typeFields[j]);
                                break;
                            }
                        }
                    }

                    // Turn the list into an array
                    m_Fields = new IFieldDef[preset_fields.size()];
                    // If no name matched, m_Fields becomes an empty array, not null.
                    preset_fields.copyInto(m_Fields);
                }

                // Search the item we got passed in for all it's themes
                //  and copy a list of them to this class
                m_Themes = m_Item.getThemes( m_ShowFullThemes,
                    m_NumThemes, m_Scope, m_Fields );
            }
            catch (AuthorizationException e)
            {
                throw MaeUtils.asJspTagException(this.pageContext,
                    e, "authorizationException_excMsg");
            }
            catch (ResourceException e)
            {
                throw MaeUtils.asJspTagException(this.pageContext,
                    e, "resourceException_excMsg");
            }

            // With no themes the body is skipped. An envelope already opened is still closed in
            // doEndTag.
            if (m_Themes == null || m_Themes.length == 0)
            {
                tagFlag = SKIP_BODY;
            }
            else if (isBodyDefault())
            {
                //Determine which mode we're in and generate the
                //default markup if necessary
                String defaultBody = processDefaultBody();

                //Display the default body and skip the
                //remainder of the tag
                try
                {
                    this.pageContext.getOut().write(defaultBody);
                }
                catch (Exception ex)
                {
                    throw MaeUtils.asJspTagException(this.pageContext,
                                               ex, "writeDefaultBody");
                }
                // The default body has already rendered every theme, so the JSP body is never
                // evaluated.
                tagFlag = SKIP_BODY;
            }
            else
            {
                // The body is buffered so doAfterBody can copy each pass to the enclosing writer
                // and clear it before the next theme.
                tagFlag = EVAL_BODY_BUFFERED;
            }

        }
        else
        {
            throw MaeUtils.createJspTagException(this.pageContext, "incorrectTagMediator_expected");
        }

        return tagFlag;
    }

    /**
     * Set up the scripting variables and store the
     * current ITheme object from the list of themes
     * we've got.
     *
     * @see javax.servlet.jsp.tagext.BodyTag
     */
    public void doInitBody() throws JspException
    {
        // isBodyDefault is checked again here. With no body attribute it requires an id, and that
        // id names the page attribute holding the current theme.
        if (! isBodyDefault())
        {
            setUpScriptingVariables();
        }
    }

    /**
     * Handle the body content being output from this body
     * when processing the body in a body tag.
     * <p>
     * The body content is written to the enclosing writer and
     * the body is evaluated again for every remaining theme.
     */
    public int doAfterBody() throws JspException
    {
        BodyContent body = this.getBodyContent();
        JspWriter   out  = body.getEnclosingWriter();

        try
        {
            if (body != null)
            {
                out.write(body.getString());
                // Clearing stops the next pass from writing this pass's text a second time.
                body.clearBody();
            }
        }
        catch (Exception ex)
        {
            throw MaeUtils.asJspTagException(this.pageContext, ex, "bodyWriteFailed");
        }

        int tagFlag = 0;
        // The first pass uses index 0. The pre-increment advances before the bound check, so with
        // 3 themes the body runs for indexes 0, 1 and 2, and the third pass returns 0 (SKIP_BODY).
        if ( ++m_Index < m_Themes.length )
        {
            setUpScriptingVariables();
            tagFlag = EVAL_BODY_AGAIN;
        }
        return tagFlag;
    }

    /**
     * Returns configuration information to be output to the browser
     * before the body part of the tag.
     * <p>This method will usually be overridden by subclasses.
     */
    public String getConfigBeforeBody()
    {
        return getStartEnvelope("ItemThemes");
    }

    /**
     * Returns configuration information to be output to the browser
     * after the body part of the tag.
     * <p>This method will usually be overridden by subclasses.
     */
    public String getConfigAfterBody()
    {
        return getEndEnvelope("ItemThemes");
    }

    /**
     * Process the end tag.
     *
     * @exception   JspException if there is an error handling the end tag
     */
    public int doEndTag() throws JspException
    {
        String config_after_body = null;

        try
        {
            // The closing envelope is written only when doStartTag opened the default one, which
            // keeps the two halves paired.
            if (m_DefaultEnvelope)
            {
                config_after_body = getConfigAfterBody();
                if (config_after_body != null)
                {
                    this.pageContext.getOut().write(config_after_body);
                }
            }
        }
        catch (Exception ex)
        {
            throw MaeUtils.asJspTagException(this.pageContext, ex, "envelopeEndFailed" );
        }
        finally
        {
            // clearDown runs even when the write fails, so the instance is reset before reuse.
            clearDown();
        }
        return EVAL_PAGE;
    }

    /**
     * Determines if the outputted body of this tag
     * should default to a predetermined value or if the body
     * should be calculated by evaluating output of the children
     * tags.
     *
     * @return  <code>true</code>  if the body should default.
     * @exception   JspException Thrown if the body
     *          paramater contains an invalid value.
     */
    private boolean isBodyDefault() throws JspException
    {
        // If the body is null, the user can continue if we
        //  already have an ID
        if ( m_Body == null )
        {
            // Without a body attribute the tag iterates its JSP body and needs an id to expose
            // each theme. A missing or empty id throws.
            String id = getId();
            if (id == null || id.equals(""))
            {
                throw MaeUtils.createJspTagException(this.pageContext, "idNotFound");
            }
            else
            {
                return false;
            }
        }
        else if ( ! m_Body.equalsIgnoreCase("default"))
        {
            // The only accepted body value is "default", in any case.
            throw MaeUtils.createJspTagException(this.pageContext, "invalidBodyParameter");
        }
        return true;
    }

    /**
     * Determines whether the envelop around the results
     * should default or not.  If the envelope parameter
     * is specified to anything other than "default", a
     * JspTagException is thrown.
     *
     * @return  boolean <code>true</code> if enveloping
     *          should default.
     * @exception   JspTagExcpetion Thrown if an illegal
     *          value is used for the <code>enveloping</code>
     *          parameter.
     */
    private boolean isEnvelopeDefault() throws JspException
    {
        // No envelope attribute means no envelope is written. The only accepted value is
        // "default", in any case.
        if ( m_Envelope == null )
        {
            return false;
        }
        else if ( ! m_Envelope.equalsIgnoreCase("default") )
        {
            throw MaeUtils.createJspTagException(this.pageContext, "invalidEnvelopeParameter");
        }
        else
        {
            return true;
        }
    }

    private String formatMarkupForPlaceholders() throws JspException
    {
        // Formats the theme at m_Index, so the caller must set m_Index first.
        return processPlaceholders(m_Themes[m_Index], defaultFormat);
    }

    /**
     * Process the default body.  This method is called from doStartTag()
     * if the tag has no body content.
     */
    public String processDefaultBody() throws JspException
    {
        // processDefaultIterationBody uses defaultIterationFormat, so it must run only after this
        // method has set it.
        defaultFormat = new ItemThemesFormat( DEFAULT_BODY_PATTERN, this );
        defaultIterationFormat = new ItemThemesFormat(
            DEFAULT_ITERATION_BODY, this);
        StringBuffer defaultMarkup = new StringBuffer();
        // When the loop ends, m_Index equals m_Themes.length.
        for ( m_Index = 0; m_Index < m_Themes.length; m_Index++ )
        {
            defaultMarkup.append( formatMarkupForPlaceholders() );
        }
        return defaultMarkup.toString();
    }

    /**
     * Renders each parent of the theme with the iteration pattern, in the order getParents returns
     * them. A theme with no parents gives an empty string.
     */
    public String processDefaultIterationBody( ITheme theme )
        throws JspException
    {
        StringBuffer buff = new StringBuffer();

        ITheme[] parentThemes = theme.getParents();

        for ( int i = 0; i < parentThemes.length; i++ )
        {
            defaultIterationFormat.format( parentThemes[i], buff );
        }

        return buff.toString();
    }

    /**
     * Sets up the scripting variables we use from this tag.
     */
    private void setUpScriptingVariables()
    {
        // The ID attribute of this tag refers to the current ITheme object.
        pageContext.setAttribute(getId(), m_Themes[m_Index]);
    }

    /**
     * This method is for processing the form submission of
     * the submit type.
     *
     * @param   request The HttpRequest passed on to this method
     *  by the TagMediator in charge of processing this taglib.
     * @see com.brimeria.client.taglib.ITagMediator
     * @return  boolean indicating whether the processing was
     *  successful.  If there was a problem, this method should
     *  clean up after itself and return false.
     */
    public boolean processSubmission(HttpServletRequest request)
        throws JspException
    {
        // The submission is accepted with no processing.
        return true;
    }

    /**
     * This tag builds no markup of its own.
     *
     * @return an empty String.
     */
    public String buildMarkup() throws JspException
    {
        // This tag's output comes from doStartTag and its body, so it builds no markup here.
        return "";
    }


}
