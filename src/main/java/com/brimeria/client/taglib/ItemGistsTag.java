/*
 * Outputs the gists of the current item on display pages. It either renders them through the
 * default body pattern or exposes each gist in turn under the tag's id for a custom body.
 * doStartTag fetches the item from the mediator, writes the optional start envelope, resolves the
 * fields filter and loads the gists. doInitBody and doAfterBody then step m_Index through m_Gists,
 * and doEndTag writes the end envelope and resets all state through clearDown.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.IGist;
import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Encapsulates all Gists for an item.
 *
 */

public class ItemGistsTag extends TagColleagueImpl {

    private String      m_Body;
    private String      m_Envelope;
    private int         m_Verb = -1;  // used to check access
    /**
     * doInitBody relies on this being 0, which the initializer and clearDown ensure;
     * processDefaultBody resets it itself.
     */
    private int         m_Index = 0;  // index into array of gists
    private IItem       m_Item;
    /**
     * Records whether a start envelope was written, so doEndTag writes the matching end envelope
     * only in that case.
     */
    private boolean     m_DefaultEnvelope;

    private IGist 		m_Gists[];   

    private String      m_StringFields;
    /**
     * Stays null when no fields attribute is given, and is passed to getGists as null.
     */
    private IFieldDef   m_Fields[];

    /**
     * Gist scope code for getGists: 4 (free) unless setGistScope chooses 2 (field) or 1 (name).
     */
    private int  m_Scope = 4;

    private boolean m_ShowParagraphs = true;
    private int m_NumParagraphs = 0;
    private int m_MaxPercent = 0;

    private static final String TAGNAME = "ItemGists";
    /**
     * Loaded once when the class is initialised and shared by every instance.
     */
    private static final String DEFAULT_BODY_PATTERN = Defaults.getDefaultBody("ItemGists.body");


    private static final char ESCAPE_CHAR = '#';
    private static final char DELIM_CHAR = ',';

    /**
     * Set the body content of the tag.
     * <p>
     * It must be the value "default",
     * any other value causes an exception.
     * </p><p>
     * If the body attribute is absent, an id attribute must be specified: the tag will then
     * declare a scripting variable accessible using the specified id for each member of the collection.
     * If no body or id is specified an exception will be thrown.
     * </p>
     *
     * @param body body setting
     */
    public void setBody(String body)            {
        m_Body = body;
    }
    
    /**
     * Sets the envelope attribute.
     * <p>
     * Valid values: "default" or attribute absent.
     * </p>
     * @param envelope the written value of the envelope. 
     */

    public void setEnvelope(String envelope)    {
        m_Envelope = envelope;
    }


    /**
     * Matching ignores case; any other word throws, reporting the value and the gistScope
     * attribute name.
     */
    public void setGistScope(String scope) throws JspTagException {
        if (scope.equalsIgnoreCase("field")) {
            m_Scope = 2;
            }
        else if (scope.equalsIgnoreCase("name")) {
            m_Scope = 1;
            }
        else if (scope.equalsIgnoreCase("free")) {
            m_Scope = 4;
            }
        else {
            // raise parameterNotValid-exc
            throw MaeUtils.createJspTagException(pageContext, "parameterNotValid_param_value", new Object[] {scope, "gistScope"});
        }
    }


    public void setNumParagraphs(Integer paragraphs) {
        // A null attribute keeps the current value, which is 0 after clearDown.
        if (paragraphs  != null) {
            m_NumParagraphs = paragraphs.intValue();
        }
    }

    public void setMaxPercent(Integer percent) {
        if (percent  != null) {
            m_MaxPercent = percent.intValue();
            }
    }

    public void setShowParagraphs(String showParagraphs) throws JspTagException {
        m_ShowParagraphs = MaeUtils.jspBooleanValueOf(showParagraphs, pageContext, "showParagraphs");
    }


    public void setFields(String theFields) {
        m_StringFields = theFields;
    }


    /* (non-Javadoc)
     * @see com.brimeria.client.taglib.MsTag#clearDown()
     */
    public void clearDown() {
        // Resets every field to its initial value, so the next use of this tag instance starts
        // from the same defaults as a new one.
        super.clearDown();
        m_Body = null;
        m_Envelope = null;
        m_DefaultEnvelope = false;
        m_Item = null;
        m_Gists = null;
        m_StringFields = null;
        m_Fields = null;
        m_Verb = -1;
        m_Scope = 4;
        m_Index = 0;
        m_ShowParagraphs = true;
        m_NumParagraphs = 0;
        m_MaxPercent = 0;
        }


    public int doStartTag() throws JspException {
        register();
        
        if (m_ITagMediator == null)
            throw MaeUtils.createJspTagException(pageContext, "tagMediatorNotFound");
        
        m_Verb = m_ITagMediator.getVerbId();

        // Gists are shown only for DISPLAY. For other verbs the body is skipped, and since no
        // envelope was written, doEndTag writes nothing either.
        if (m_Verb != ITagMediator.DISPLAY)
            return SKIP_BODY;

        if (m_ITagMediator instanceof IItemTagMediator) {
            IItemTagMediator    mediator = (IItemTagMediator)m_ITagMediator;
            m_Item = mediator.getItem();

            if (m_Item == null)
                throw MaeUtils.createJspTagException(pageContext, "mediatorItemNotFound");

            String config_before_body = null;

            // The start envelope is written before the gists are loaded, so it appears even when
            // there are none; doEndTag still closes it in that case.
            if (isEnvelopeDefault()) {
                m_DefaultEnvelope = true;
                config_before_body = getConfigBeforeBody();;
                try {
                    pageContext.getOut().write(config_before_body);
                }
                catch (Exception ex) {
                    throw MaeUtils.asJspTagException(pageContext, ex, "envelopeStartFailed");
                }
            }
        else
            m_DefaultEnvelope = false;


            try {
                // Turns the comma-separated list of field variable names into field definitions of
                // the item's type. Tokens are split at DELIM_CHAR with ESCAPE_CHAR as the escape,
                // unescaped, trimmed and then matched by variable name. For example, "title,
                // author" keeps the title and author fields in that order. An unknown name is
                // dropped, and a repeated name is added twice.
                if (m_StringFields != null && !m_StringFields.equals("")) {
                    IFieldDef  typeFields[];

                    String      filteredString;
                    typeFields = m_Item.getType().getFieldDefinitions();
                    Vector      preset_fields;
                    preset_fields = new Vector();

                    String tokens[] = MaeUtils.split(m_StringFields,  DELIM_CHAR, ESCAPE_CHAR);
                    for (int i = 0; i < tokens.length; i++ ) {
                        filteredString = MaeUtils.removeEscapeChar(tokens[i], ESCAPE_CHAR).trim();      // trim whitespace
                        for (int j = 0; j < typeFields.length; j++) {
                            if (typeFields[j].getVariableName().equals(filteredString)) {
                                preset_fields.add(typeFields[j]);
                                break;
                            }
                        }
                    }

                    m_Fields = new IFieldDef[preset_fields.size()];
                    preset_fields.copyInto(m_Fields);
                }


                m_Gists = m_Item.getGists(m_ShowParagraphs, m_NumParagraphs, m_MaxPercent, m_Scope, m_Fields);
                }
            catch (AuthorizationException e) {
                throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
                }
            catch (ResourceException e) {
                throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
                }



            // A null or empty result skips the body, but the tag still ends normally through
            // doEndTag.
            if (m_Gists == null || m_Gists.length == 0) {
                // no gists
                return SKIP_BODY;
            }

            // With the default body every gist is rendered here at once; otherwise each pass of
            // the JSP body sees one gist.
            if (isBodyDefault()) {
                String defaultBody = processDefaultBody();
                try {
                    pageContext.getOut().write(defaultBody);
                }
                catch (Exception ex) {
                    throw MaeUtils.asJspTagException(pageContext, ex, "writeDefaultBody");
                    }

                return SKIP_BODY;
            }
        else {
            return EVAL_BODY_TAG;
            }
        }
        else
            throw MaeUtils.createJspTagException(pageContext, "incorrectTagMediator_expected");

    }

	public void doInitBody() throws JspException {
		// Exposes the first gist, at m_Index 0, before the first body pass.
		if (isBodyDefault() == false) {
			setUpScriptingVariables();
		}		
	}

    public int doAfterBody() throws JspException {
		BodyContent body = getBodyContent();
		JspWriter out = body.getEnclosingWriter();

		try	{
			if(body != null) {
				out.write(body.getString());
				body.clearBody();
			}
		}
		catch(Exception ex) {
			throw MaeUtils.asJspTagException(pageContext, ex, "bodyWriteFailed");
		}

		// Advances to the next gist and republishes the id attribute. For three gists the body
		// runs with indexes 0, 1 and 2, and the loop stops when m_Index reaches 3.
		if (++m_Index < m_Gists.length) {
			// more items to iterate over
			setUpScriptingVariables();
			return EVAL_BODY_TAG;
		}
		else {
			// no more items
			return SKIP_BODY;
		}


    }


    public String getConfigBeforeBody() {
        return getStartEnvelope(TAGNAME);
    }

    public String getConfigAfterBody() {
        return getEndEnvelope(TAGNAME);
    }

    
    public int doEndTag() throws JspException {
		String config_after_body = null;

		try {
			if(m_DefaultEnvelope) {
				config_after_body = getConfigAfterBody();

				if(config_after_body != null) {
					pageContext.getOut().write(config_after_body);
				}
			}               
		}
		catch(Exception ex) {
			throw MaeUtils.asJspTagException(pageContext, ex, "envelopeEndFailed");
		}
		finally {
        	// clearDown runs even when writing fails, so no state from this page carries into the
        	// next use.
        	clearDown();
		}

        return EVAL_PAGE;
    }




    /**
     * Returns true if the body has been set to "default", false if it is absent and an id is given.
     * Throws an exception if insufficient information is provided to generate the body content
     */

    private boolean isBodyDefault() throws JspException
        {
        // A missing body attribute requires an id for the scripting variable. A present one must
        // be "default" in any case, or it throws.
        if (m_Body == null) {
            if ((getId() == null || getId().equals("")))
                throw MaeUtils.createJspTagException(pageContext, "idNotFound");
            else
                return false;
            }

        if (m_Body.equalsIgnoreCase("default"))
            return true;
        else
            throw MaeUtils.createJspTagException(pageContext, "invalidBodyParameter");
        }

    /**
     * Returns true if "default" envelope settings have been specified
     * Throws an exception if insufficient information is provided to generate the envelope content
     */

    private boolean isEnvelopeDefault() throws JspException
        {
        // An absent envelope means none is written. "default" in any case selects the standard
        // envelope, and any other value throws.
        if (m_Envelope == null)
            return false;

        if (m_Envelope.equalsIgnoreCase("default"))
            return true;
        else
            throw MaeUtils.createJspTagException(pageContext, "invalidEnvelopeParameter");
        }


    private String formatMarkupForPlaceholders(String m) throws JspException {
            // Formats the gist at the current m_Index, so callers must position m_Index first.
            return processPlaceholders(m_Gists[m_Index], new ItemGistsFormat(m));
    }    

    
    public String processDefaultBody() throws JspException {

        StringBuffer    defaultMarkup = new StringBuffer();


        // Resets m_Index because formatMarkupForPlaceholders reads it; on return it equals the
        // gist count.
        m_Index = 0;
        while (m_Index < m_Gists.length) {
          	defaultMarkup.append(formatMarkupForPlaceholders(DEFAULT_BODY_PATTERN));
			m_Index++;
        }

        return defaultMarkup.toString();
    }


	private void setUpScriptingVariables() {
		// Stores the current gist in page scope under the tag id.
		pageContext.setAttribute(getId(), m_Gists[m_Index]);
	}

    public String buildMarkup() throws JspException{
        // Returns nothing; markup is produced only through the tag lifecycle.
        return "";
    }

    public boolean processSubmission(HttpServletRequest request) throws JspException {
        // There is no input to process, so submission always reports success.
        return true;
    }


 }
