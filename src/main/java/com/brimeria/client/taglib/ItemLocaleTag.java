/*
 * Renders a repository's locales as choices for an item's locale field and applies a submitted
 * choice back to the item. As a body tag, doInitBody fetches the locales and puts one locale's
 * name, key, selected marker and error on the page context, and doAfterBody repeats the body once
 * per locale, sharing the counters track and m_Iterations; doEndTag writes the closing envelope
 * and clearDown resets that state. buildMarkup instead builds the whole option list as one string
 * through buildField and buildLocaleList. processSubmission parses the posted locale key, matches
 * it through getLocaleKey, and keeps validation errors in the session attribute
 * ItemDataValidationFailures.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILocale;
import com.brimeria.client.IType;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.LocaleKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 *
 * This is an Iterate tag handler that display a select list of all
 * locale belonging to a repository.
 *
 * This tag must be placed in the jsp file within a form such as...
 * <itemLocale fieldName="sl1">
 *
 */
public class ItemLocaleTag extends ItemMetadataFieldTag {

    /**
     * Set from the tag attribute; the envelope is written only when this equals "default" in any
     * letter case, as tested by useEnvelope.
     */
    private String              m_Envelope;

    /** selected value */
    private final String SELECTED   = "selected";
    /** iteration counter */
    private int track   = 0;
    /** number of iterations */
    private int m_Iterations = 0;

    /**
     * Key passed to Defaults.getPart, getStartEnvelope and getEndEnvelope for every verb except
     * SEARCH.
     */
    private final String TAG                = "itemLocale";

    /**
     * Envelope key used instead of TAG when the verb is SEARCH, so search forms get their own
     * envelope markup.
     */
    private final String SEARCH_LOCALES     = "itemLocale.search";
    /**
     * Key of the per-option template handed to ItemMetaOptionFormat in buildLocaleList.
     */
    private final String OPTION_FIELD_ENTRY = "itemLocale.body.optionpart";

    /** Array of locales */
    private ILocale[] m_Locales = null;

    /** Selected locale */
    private final String SELECTED_LOCALE     = "selected";
    /**
     * Marker text looked up once per instance when the field is initialised, and used as the
     * selected value for the option or page attribute that matches the item's locale;
     * SELECTED_LOCALE is the part key here, while SELECTED names the page attribute, and both hold
     * "selected".
     */
    private final String m_selected    = Defaults.getPart(TAG, SELECTED_LOCALE);

    /**
     * The item's own locale, read in doInitBody only for EDIT, DISPLAY and ADD; null for other
     * verbs or when the item has none, in which case the type's default locale decides the
     * selection.
     */
    private ILocale   m_ItemLocale = null;

// --------------------------------------------------------- Methods
    /**
    Retrieve the envelope flag.
    @return String envelope
    */
    public String getEnvelope() {
        return m_Envelope;
    }
    /**
    Set the envelope flag.
    @param envelope
    */
    public void setEnvelope(String envelope) {
        m_Envelope = envelope;
    }

    /**
     * True only when a body is set and equals "default" ignoring case; a null m_Body gives false.
     */
    private boolean isBodyDefault() {
        boolean default_body = false;
        if ( this.m_Body == null ) {
            default_body = false;
        } else if ( this.getBody().equalsIgnoreCase("default") ) {
            default_body = true;
        }
        return default_body;
    }

    /**
     * True only for an envelope attribute of "default" in any case; null or any other value turns
     * the envelope off.
     */
    private boolean useEnvelope() {
        boolean default_body = false;
        if ( this.m_Envelope == null ) {
            return false;
        }
        if ( this.m_Envelope.equalsIgnoreCase("default") ) {
            return true;
        } else {
            return false;
        }
    }

    /**
    Writes the closing envelope (if any) and stores the validation
    errors in the session.
    @return EVAL_PAGE
    @see javax.servlet.jsp.tagext.Tag#doEndTag
    */
    @Override
    public int doEndTag() throws JspException {

        // The try/finally makes clearDown run even when writing fails, so a reused handler never
        // starts its next use with old locales, counters or envelope.
        try {
            StringBuffer result_html    = new StringBuffer();
            String       locale_close   = null;

            // Uses the same test as doInitBody, so the closing envelope pairs with the opening one
            // written there.
            if ( useEnvelope() && !isBodyDefault() ) {
                if ( m_Verb == ITagMediator.SEARCH ) {
                    locale_close = getEndEnvelope(SEARCH_LOCALES);
                } else {
                    locale_close = getEndEnvelope(TAG);
                }
                // The envelope text is a pattern whose placeholders are filled from an
                // ItemMetadataWrapper describing the item's locale field.
                ItemMetaFieldsFormat item_format = new ItemMetaFieldsFormat(locale_close, m_Verb);
                ItemMetadataWrapper meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_LOCALE, m_Item);
                item_format.format(meta_field, result_html);
                write(result_html.toString());
            }

            // Stores the collected validation errors for the next request; skipped when no session
            // or no collection was set up.
            if ( m_Session != null && m_ErrorCollection != null) {
                m_Session.setAttribute("ItemDataValidationFailures",
                                        m_ErrorCollection);
            }
        } finally {
            clearDown();
        }
        return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
    }

    /**
    Signals that the body is about to be evaluated for the first time.
    @see javax.servlet.jsp.tagext.BodyTag
    @see javax.servlet.jsp.tagext.BodyTag#doInitBody
    */
    @Override
    public void doInitBody() throws JspException {
        StringBuffer result_html = new StringBuffer();
        String       locale_open   = null;

        /*-- --------------------------------------------
            Optionally add an envelope and body
        -- -------------------------------------------- */
        if ( useEnvelope() && !this.isBodyDefault() ) {
            // SEARCH takes its envelope from SEARCH_LOCALES, every other verb from TAG.
            if ( m_Verb == ITagMediator.SEARCH ) {
                locale_open = getStartEnvelope(SEARCH_LOCALES);
            } else {
                locale_open = getStartEnvelope(TAG);
            }
            // Formatted with the same kind of wrapper as in doEndTag, so both envelopes describe
            // the item's locale field.
            ItemMetaFieldsFormat item_format = new ItemMetaFieldsFormat(locale_open, m_Verb);
            ItemMetadataWrapper meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_LOCALE, m_Item);
            item_format.format(meta_field, result_html);
            write(result_html.toString());
        }
        /*-- --------------------------------------------
            Get list of locales
        -- -------------------------------------------- */
        try {
            // Fetches the full list from the repository; only EDIT, DISPLAY and ADD also read the
            // item's own locale, so under SEARCH nothing is ever marked selected.
            m_Locales = getLocales();

            if ( m_Verb == ITagMediator.EDIT ||
                    m_Verb == ITagMediator.DISPLAY ||
                    m_Verb == ITagMediator.ADD ) {

                // get selected locale
                m_ItemLocale  = m_Item.getLocale();
            }
        } catch (AuthorizationException e) {
            throw MaeUtils.asJspTagException( this.pageContext, e, "authorizationException_excMsg");
        } catch (ResourceException e) {
            throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
        } catch (IllegalStateException e) { // No locale is associated with item!
            // getLocale signals an item without a locale by IllegalStateException; null here makes
            // later steps fall back to the type's default locale.
            m_ItemLocale = null;
        }

        /*-- --------------------------------------------
            Handle invalid responses
        -- -------------------------------------------- */
        if ( m_Locales == null ) {
            // A null array is treated like an empty one, so doAfterBody stops at its first call
            // and, for any verb but DISPLAY, writes nothing.
            m_Iterations = 0;
        } else {
            m_Iterations = m_Locales.length;
        }

        /*-- --------------------------------------------
            DEFAULT only used when a body has not been
            supplied for this tag.  MUST have at least one
            entry or rest of the tag will not display at all.
        -- -------------------------------------------- */
        if ( !m_DefaultBody && m_Iterations > 0 ) {
            // Primes the page context before the first body pass: DISPLAY shows the item's locale,
            // or the type default if it has none, while other verbs start at index 0, which
            // doAfterBody then advances.
            ILocale locale = null;
            if ( m_Verb == ITagMediator.DISPLAY ) {
                locale = m_ItemLocale;
                if ( locale == null ) {
                    try {
                        // Only reached for DISPLAY when the item has no locale of its own.
                        locale = m_Item.getType().getDefaultLocale();
                    } catch (AuthorizationException e) {
                        throw MaeUtils.asJspTagException( this.pageContext, e, "authorizationException_excMsg");
                    } catch (ResourceException e) {
                        throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
                    }
                }
            } else {
                // Index 0 pairs with track starting at 0; doAfterBody increments track before
                // setting m_Locales[track], so every entry is shown once.
                locale = m_Locales[0];
            }
            setValuesOnPageContext(locale);
        }
    }

    /**
    Asks the BodyTag to continue evaluation.
    @return EVAL_BODY_BUFFERED while locales remain, otherwise SKIP_BODY
    @see javax.servlet.jsp.tagext.BodyTag
    @see javax.servlet.jsp.tagext.BodyTag#doAfterBody
    */
    @Override
    public int doAfterBody() throws JspException {
        BodyContent body = getBodyContent();
        JspWriter out = body.getEnclosingWriter();
        ILocale   locale = null;

        // track counts finished body passes. Example with three locales under EDIT: passes end
        // with track 1 and 2, each setting m_Locales[1] or m_Locales[2] and asking for another
        // pass; at track 3, equal to m_Iterations, the body is written and SKIP_BODY ends the
        // loop.
        track++;
        // Handles the case of no locales: with m_Iterations 0 the first call stops without writing
        // the body, except under DISPLAY.
        if ( track > m_Iterations && m_Verb != ITagMediator.DISPLAY ) {
            return javax.servlet.jsp.tagext.BodyTag.SKIP_BODY;
        }

        if (bodyContent != null) {
            try {
                // Copies this pass's buffered output to the enclosing writer; without it the body
                // would never reach the page.
                out.write( body.getString() );
            }
            catch (IOException e) {
                throw MaeUtils.asJspTagException( this.pageContext, e, "ioException_excMsg");
            }
        }

        // set value for next iteration
        if ( track == m_Iterations || m_Verb == ITagMediator.DISPLAY ) {
            // DISPLAY shows one locale only, so it always stops after the first pass.
            return javax.servlet.jsp.tagext.BodyTag.SKIP_BODY;
        } else {
            locale = m_Locales[track];
            setValuesOnPageContext(locale);
            // Clearing the buffer keeps the next pass from writing this pass's output a second
            // time.
            if ( body != null ) body.clearBody();
            return javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED;
        }
    }

    /**
    Puts the values of the given locale on the page context.
    */
    void setValuesOnPageContext(ILocale theLocale) throws JspException {
        String value = "";
        String error_message = "";
        String name = null;
        String   selected_value = "";
        int      key = 0;

        try {
            // The integer key becomes both the formValue attribute and the value compared to find
            // the selected entry.
            name  = theLocale.getName();
            key   = theLocale.getKey().getIntKey();
        } catch (AuthorizationException e) {
            throw MaeUtils.asJspTagException( this.pageContext, e, "authorizationException_excMsg");
        } catch (ResourceException e) {
            throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
        }

        // Selection only applies to EDIT, DISPLAY and ADD; under SEARCH the selected attribute
        // stays empty.
        if ( m_Verb == ITagMediator.EDIT ||
                m_Verb == ITagMediator.DISPLAY ||
                m_Verb == ITagMediator.ADD ) {

            try {
                 if ( m_ItemLocale != null ) {
                    // Compares integer keys, so two locale objects with the same key count as a
                    // match.
                    if ( key == m_ItemLocale.getKey().getIntKey() ) {
                        selected_value = m_selected;
                    }
                 } else {
                    /*-- ------------------------------------------
                        No locale assigned to item so lookup the
                        type for the default locale
                    -- ------------------------------------------ */
                   IType type = m_Item.getType();
                   ILocale defaultLocale = type.getDefaultLocale();
                   // Example: an item with no locale whose type default has key 4; of locales 3, 4
                   // and 5, only 4 gets the selected marker.
                   if ( key == defaultLocale.getKey().getIntKey() ) {
                        selected_value = m_selected;
                   }
                }
            } catch (AuthorizationException e){
                throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
            } catch (ResourceException e) {
                throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
            }
        }

        value = String.valueOf(key);

        // A missing error for the locale field becomes an empty string so the page attribute is
        // never null.
        error_message = getErrorMessage("locale");
        if ( error_message == null ) error_message = "";

        /*-- ---------------------------------------
           PageContext variables available
            error
            selected
            formValue
            name
        -- --------------------------------------- */
        pageContext.setAttribute("error", error_message);
        // All four attributes are overwritten on every call, so each body pass sees only the
        // current locale's values.
        pageContext.setAttribute(SELECTED, selected_value);
        pageContext.setAttribute("formValue", value);
        pageContext.setAttribute("name", name);

    }

    /**
     * The wrapper-based hook does nothing here; this tag's values come from setValuesOnPageContext
     * instead.
     */
    @Override
    void setValues(ItemMetadataWrapper theMeta) throws JspException {
        //nothing to do
    }

    /**
    Constructs the HTML for this form element
    @return StringBuffer
    @throws JspException
    */
    @Override
    public StringBuffer buildField()  throws JspException {
        // Builds the complete field in one buffer: the key to select, the option list, and, when
        // outside a JSP or when an envelope is requested, the start and end envelopes around the
        // options.
        StringBuffer result_html     = new StringBuffer();
        StringBuffer end_result_html = new StringBuffer();
      	String body_html             = null;
        String locale_open          = null;
        String locale_close         = null;
        String error_message         = "";
        LocaleKey key = null;

       error_message = getErrorMessage("locale");

        ItemMetadataWrapper meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_LOCALE, m_Item);

        if ( m_Verb == ITagMediator.EDIT ||
                m_Verb == ITagMediator.DISPLAY ||
                    m_Verb == ITagMediator.ADD ) {
            try {
                // Key to mark as selected; it stays null under SEARCH, so no option is selected.
                key = m_Item.getLocale().getKey();
            } catch (AuthorizationException e) {
                throw MaeUtils.asJspTagException( this.pageContext, e, "authorizationException_excMsg");
            } catch (ResourceException e) {
                throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
            } catch (IllegalStateException e) { // No locale is associated with item!
                key = null;
            }

            // Covers an item without a locale (key set to null by the catch above) as well as a
            // null key; the type's default locale then supplies the key.
            if ( key == null ) {
                try {
                    IType type = m_Item.getType();
                    ILocale defaultLocale = type.getDefaultLocale();
                    key = defaultLocale.getKey();
                } catch (AuthorizationException e) {
                    throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
                } catch (ResourceException e) {
                    throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
                }
            }
        }

        /*-- --------------------------------------------
            Build the option list (list of locale)
        -- -------------------------------------------- */
        body_html = buildLocaleList( key );

        /*-- ---------------------------------------------------
            Use a wrapper to hold one metadata field
            Always construct environment for error
            formatting.
        -- --------------------------------------------------- */
        if ( m_notInJsp == false && !this.useEnvelope() ) {
            /*-- --------------------------------------------
                Add body HTML to the result
            -- -------------------------------------------- */
            result_html.append(body_html);
        } else {
            /*-- --------------------------------------------
                Build the overall envelope for the field
            -- -------------------------------------------- */
            if ( m_Verb == ITagMediator.SEARCH ) {
                locale_open = getStartEnvelope( SEARCH_LOCALES );
                locale_close = getEndEnvelope( SEARCH_LOCALES );
            } else {
                locale_open = getStartEnvelope( TAG );
                locale_close = getEndEnvelope( TAG );
            }
            // Start and end envelopes are formatted separately from the same wrapper and error
            // text, then assembled as start, options, end.
            ItemMetaFieldsFormat item_format = new ItemMetaFieldsFormat(locale_open, m_Verb);
            item_format.setErrorStatus(error_message);
            item_format.format(meta_field, result_html);

            item_format = new ItemMetaFieldsFormat(locale_close, m_Verb);
            item_format.setErrorStatus(error_message);
            item_format.format(meta_field, end_result_html);

            /*-- --------------------------------------------
                Add body HTML to the result
            -- -------------------------------------------- */
            result_html.append(body_html);

            result_html.append(end_result_html.toString());
        }

        return result_html;
    }
    /***********************************************************
    Compiles and submits the List tag based on information
    stored within the ITagMediator and concrete class instance
    data members
    @return String
    @throws JspException
    ***********************************************************/
    @Override
    public String buildMarkup() throws JspException {
        IItemTagMediator mediator = null;
        HttpSession session = null;

        String default_body = null;
        /*-- --------------------------------------------
            Validate tag mediator
        -- -------------------------------------------- */
        if ( m_ITagMediator == null ) {
            // Without a mediator there is no item or verb to work from.
            throw MaeUtils.createJspTagException(pageContext, "tagMediatorNotFound");
        } else {

            // Only an IItemTagMediator supplies the item and session; with any other mediator both
            // stay null, and the EDIT, ADD and DISPLAY steps below read the session.
            if ( m_ITagMediator instanceof IItemTagMediator ) {
                mediator = (IItemTagMediator)m_ITagMediator;
                m_Item = mediator.getItem();
                session = mediator.getSession();
            }
        }

        m_ITagMediator.registerTag(this);

        m_Verb = m_ITagMediator.getVerbId();

        /*-- --------------------------------------------
            Get previous session entries
         -- -------------------------------------------- */
        if ( m_ITagMediator.getVerbId() == ITagMediator.EDIT ||
                m_ITagMediator.getVerbId() == ITagMediator.ADD ||
                m_ITagMediator.getVerbId() == ITagMediator.DISPLAY ) {

            // Errors saved by processSubmission under this attribute are reloaded before the field
            // is built.
            m_ErrorCollection = (HashMap)session.getAttribute("ItemDataValidationFailures");

            if ( m_Item == null ) {
                throw MaeUtils.createJspTagException(pageContext, "itemNotFoundInParent");
            }

       		// DISPLAY renders the field read-only; EDIT and ADD leave it editable.
       		if ( m_Verb == ITagMediator.DISPLAY ) {
				setDisplayOnly(true);
			} else {
				setDisplayOnly(false);
			}
        }

        //-- All set, now generate the list tag
        default_body = buildField().toString();

        // EDIT and ADD write the collection back so errors persist to the next display of the
        // form.
        if (m_ITagMediator.getVerbId() == ITagMediator.EDIT ||
                m_ITagMediator.getVerbId() == ITagMediator.ADD) {
            session.setAttribute("ItemDataValidationFailures",
                                    m_ErrorCollection);
        }
        return default_body;
    }

    /**
    @param  theKey - LocaleKey
    @return String - body HTML
    */
    public String buildLocaleList(LocaleKey theKey)
    	throws JspException {
        String option_temp = null;
        StringBuffer result = new StringBuffer();
        int cnt = 0;
        LocaleKey key = null;
        ItemMetaOptionFormat option_format = null;
        String selected_value = "";
        ILocale[] locales = null;

        try {
            locales = getLocales();
        } catch (AuthorizationException e) {
            throw MaeUtils.asJspTagException( this.pageContext, e, "authorizationException_excMsg");
        } catch (ResourceException e) {
            throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
        }

        // No locales, whether null or an empty array, yields an empty string.
        if ( locales == null || locales.length <= 0 ) {
            return "";
        }

        // One formatter is built from the option template and reused for every locale.
        option_temp = getDefaultBody(OPTION_FIELD_ENTRY);
        option_format = new ItemMetaOptionFormat(option_temp);

        // iterate through the list of locale
        for (cnt = 0; cnt < locales.length; cnt++) {
            key = locales[cnt].getKey();
            //initialize and attribute to the selected locale if necessary

            selected_value = "";
            // selected_value is reset on each pass so the marker is not carried to later options;
            // it is set only for EDIT, DISPLAY and ADD when the key equals theKey.
            if ( m_Verb == ITagMediator.EDIT ||
                    m_Verb == ITagMediator.DISPLAY ||
                    m_Verb == ITagMediator.ADD) {
                if ( key.equals(theKey) ) {
                    selected_value  = m_selected;
                }
            }
            option_format.setSelected(selected_value);
            // DISPLAY emits only the matching option. Example: keys 1, 2, 3 with theKey 2 give
            // three options with the second selected under EDIT, but only option 2 under DISPLAY;
            // a null theKey under DISPLAY emits none.
            if (m_Verb != ITagMediator.DISPLAY || key.equals(theKey)) {
                option_format.format(locales[cnt], result);
            }
        }

        return result.toString();
	}

    /**
    Processes a form submission for the locale field.
    @param request - HttpServletRequest
    @return boolean - validation complete
    @throws JspException
    */
    @Override
    public boolean processSubmission(HttpServletRequest request)
                            throws JspException {
        IItem item = null;
        IItemTagMediator mediator = null;
        boolean success = true;
        final String LOCALE = "locale";
        ItemDataValidationException error_obj = null;
        int verb = this.m_ITagMediator.getVerbId();

        // DISPLAY has nothing to apply, so it succeeds without touching the item or the session.
        if ( verb == ITagMediator.DISPLAY ) return true;

       /*-- ------------------- --
       Validate tag mediator
       -- -------------------- */
       if ( m_ITagMediator instanceof IItemTagMediator ) {
         mediator = (IItemTagMediator)this.m_ITagMediator;
         item = mediator.getItem();
       }

       // Also reached when the mediator is not an IItemTagMediator, since item then stays null.
       if ( item == null) {
         throw MaeUtils.createJspTagException( this.pageContext, "itemNotFoundInParent" );
       }

       Locale javaLocale = request.getLocale();

       HttpSession session = mediator.getSession();

       // Retrieve anything from the last session to know if there
       // are any errors from the last submission
       m_ErrorCollection = (HashMap)session.getAttribute("ItemDataValidationFailures");

       /*-- --------------------------------------------
           Retrieve data from the request object
       -- -------------------------------------------- */
       String locale = request.getParameter(LOCALE);
       // The request parameter named locale must carry the integer key that the options write as
       // formValue.
       int locale_key = 0;
       if ( locale != null ) {

         try {
               // A non-numeric value such as "abc" fails here and goes to the outer catch; a
               // number with no matching locale, such as 7 when only 1 to 3 exist, makes
               // getLocaleKey throw and the inner catch records it.
               locale_key = Integer.parseInt(locale);

         	try {
         		LocaleKey key_object = getLocaleKey( item, locale_key);
         		if ( key_object != null ) {
         			item.setLocale(key_object);
         		}
         	}
         	catch (Exception ex) {
               // Any failure while matching or setting the locale becomes a validation error under
               // the locale key and fails the submission.
               error_obj = new ItemDataValidationException( LOCALE, ex.getLocalizedMessage(), locale );
               m_ErrorCollection.put( LOCALE, error_obj);
               success = false;
         	}

         }
         catch (NumberFormatException ex) {
           error_obj = new ItemDataValidationException( LOCALE, ex.getLocalizedMessage(), locale );
           m_ErrorCollection.put( LOCALE, error_obj);
           success = false;
         }

       } else if ( verb == ITagMediator.ADD ) {
         /*-- ----------------------------------------
           Create cannot have a null supplied as it
           will generate a corrupt item.  Provide
           some appropriate feedback to the user.
         -- ---------------------------------------- */
         m_ErrorMessage = Messages.getMessage("fieldValueNull", javaLocale).format( new Object[] {LOCALE + " must not be null must be supplied"});
         // Only ADD requires the parameter; under EDIT a missing value leaves the item's locale
         // unchanged and still succeeds.
         error_obj = new ItemDataValidationException( LOCALE, m_ErrorMessage, locale );
         m_ErrorCollection.put( LOCALE, error_obj);
         success = false;
       }

       /*-- ---------------------------------
           Save obj so that errors can persist
           for the next display of form
       -- --------------------------------- */
       session.setAttribute("ItemDataValidationFailures",
                               m_ErrorCollection);

       // False when any error was recorded; the errors themselves travel through the session.
       return success;
   }

  /**
   * Scans the repository locales in order and returns the first key whose integer value equals
   * theKey; when none matches it throws a JspException with the missingLocale message, which
   * processSubmission turns into a validation error.
   */
  LocaleKey getLocaleKey( IItem theItem, int theKey) throws JspException {
    LocaleKey locale_key = null;

    try {
        ILocale[] locales = getLocales();
        for (int i = 0; i < locales.length; i++) {
            locale_key = locales[i].getKey();

            if (locale_key.getIntKey() == theKey) {
                return locale_key;
            }
        }

        throw MaeUtils.createJspTagException(pageContext, "missingLocale");
    } catch (AuthorizationException e) {
        throw MaeUtils.asJspTagException( this.pageContext, e, "authorizationException_excMsg");
    } catch (ResourceException e) {
        throw MaeUtils.asJspTagException( this.pageContext, e, "resourceException_excMsg");
    }
  }

    /**
    * Helper function
    * Gets all of the locales for this repository
    @return ILocale[] - Array of locales from the repository
    @throws AuthorizationException
    @throws ResourceException
    */
    public ILocale[] getLocales()
                        throws AuthorizationException, ResourceException {
       // Every call asks the Mediasurface again, under the security context taken from the page
       // context; doInitBody, buildLocaleList and getLocaleKey each call it.
       Mediasurface ms = MaeUtils.getMediasurface(pageContext);
       SecurityContextHandle sch = MaeUtils.getSecurityContextHandle(pageContext);
       return ms.getLocales(sch);
    }

    @Override
    public void clearDown() {
        // Parent state is reset first, then this tag's counters, locale fields and envelope, so
        // the next use of the handler starts from zero.
        super.clearDown();
        m_Iterations = 0;
        track = 0;
        m_Locales = null;
        m_ItemLocale = null;
        m_Envelope = null;
    }

}
