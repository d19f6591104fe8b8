package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.IType;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * The {@code <ms:searchTypes>} Tag iterates through all the ITypes
 * available in the site for MediaSurface Assets. For each {@code IType}, it
 * writes and evaluates its body. When a preset type is given, only that
 * type is exposed as a form key/value pair.
 * 
 * @see com.brimeria.client.IType
 */
public class SearchTypesTag extends TagColleagueImpl {

	private static final String TAG_NAME = "searchTypes";

	/*
	 * The key to use when submitting any criteria needed to 
	 * filter Types value
	 */
	static final String FORM_KEY = "type";

	// ----- Class attributes -------------------------------------------

	private String m_Id;

	private String m_Body;

	private String m_Envelope;

	private String m_Multiple;

	/**
	 * m_PresetTypeName is the attribute value. m_PresetType is the type init resolves from it, and
	 * only a non-null resolved type counts as preset.
	 */
	private String m_PresetTypeName = null;

	private IType m_PresetType = null;

	private IItem m_TargetItem;

	private IType[] m_Types;

	private int m_Index; // iteration

	private boolean m_notInJSP = true; // default - not in a JSP

	// ----- Overrides from TagColleagueImpl ----------------------------

	/**
	 * Resets all instance fields to their initial values.
	 * @see com.brimeria.client.taglib.TagColleagueImpl#clearDown()
	 */
	public void clearDown() {
		super.clearDown();
		m_Id = null;
		m_Body = null;
		m_Envelope = null;
		m_Multiple = null;
		m_PresetTypeName = null;
		m_PresetType = null;
		m_TargetItem = null;
		m_Types = null;
		m_Index = 0;
		m_notInJSP = true;
	}

	// ----- Getters/setters --------------------------------------------

	/**
	 * @param theId the name of the variable which will be set to the current 
	 * 				bean in <i>body</i>
	 */
	public void setId(String theId) {
		m_Id = theId;
	}

	/**
	 * @param theBody takes the values: 
	 * 					<dl><dt>default</dt>
	 *    						<dd>apply the default-body fragment returned
	 * 								from {@link TagColleagueImpl#getDefaultBody(String)}
	 *    						</dd>
	 *    					<dt>&lt;other&gt;</dt>
	 *    						<dd>the tag's body is evaluated once per type</dd>
	 * </dl>
	 */
	public void setBody(String theBody) {
		m_Body = theBody;
	}

	/**
	 * Used in combination with the tag's <i>envelope</i> qualifier value.
	 * 
	 * @param theMultiple {@code true} or {@code yes} selects the
	 * 				multiple-selection envelope
	 */
	public void setMultiple(String theMultiple) {
		m_Multiple = theMultiple;
	}

	/**
	 * @param theEnvelope takes the values:<dl>
  	 * <dt>default</dt>
  	 *    	<dd>the output is wrapped in the default envelope, unless a
  	 *    	type is preset</dd>
  	 * <dt>&lt;other&gt;</dt>
  	 *    	<dd>no envelope is written</dd>
	 * </dl>
	 */
	public void setEnvelope(String theEnvelope) {
		m_Envelope = theEnvelope;
	}

	/**
	 * Used to pre-set a specific type by name.
	 */
	public void setPresetType( String theType )
	{
		m_PresetTypeName = theType;
	}

	// ----- Overrides from ITagMediated --------------------------------

	/**
	 * @throws JspTagException
	 * @see com.brimeria.client.taglib.TagColleagueImpl#register
	 */
	void register() throws JspTagException {
		// The tag must sit inside advancedSearchForm. Otherwise a "parentTagNotFound" exception is
		// thrown, with this tag's name and the parent name as arguments.
		AdvancedSearchFormTag parent_tag =
			(AdvancedSearchFormTag) findAncestorWithClass(
				this,
				AdvancedSearchFormTag.class);

		if (parent_tag == null) {
			Object[] args = { TAG_NAME, "advancedSearchForm" };
			throw MaeUtils.createJspTagException(
				pageContext,
				"parentTagNotFound",
				args);
		}
		parent_tag.registerTag(this);

		// The parent form becomes the mediator. init casts it to IItemTagMediator and
		// ISiteTagMediator.
		setMediator(parent_tag);
	}

	// ----- Overrides from TagSupport ----------------------------------

	/**
	 * <c>Overrides TagSupport.doStartTag()</c>
	 * 
	 * Determines which formatting to apply to this tags body and writes the body
	 * header to the tag's PageContext.
	 * 
	 * @return int (Tag.SKIP_BODY If tag's body left as default
	 * or {@code Tag.EVAL_BODY_AGAIN}
	 * @throws JspException
	 *  
	 */
	public int doStartTag() throws JspException {
		register();
		// Must follow register(), which sets the mediator that init reads.
		init();
        m_notInJSP = false;
		// A preset type is exposed as one key/value pair, so it gets no list envelope. doEndTag
		// and buildMarkup test the same condition, which keeps the start and end envelopes paired.
		if (isEnvelope() && ! isTypePreset()) {
			write(doEnvelopeStart());
		}
		if (isBody()) {
			// Use the default body. Just write out the envelope and call it a day.
			write(buildMarkup());
			return SKIP_BODY;
		}
        else if( isTypePreset() ) {
        	// expose the preset type as form key and value
			pageContext.setAttribute( "formKey", FORM_KEY, PageContext.PAGE_SCOPE );            
            // formValue is the preset type's key as a string, or "" if that key cannot be read.
            pageContext.setAttribute( "formValue",
        	 						  getPresetTypeId(), PageContext.PAGE_SCOPE );
            // The body is evaluated once. doAfterBody returns SKIP_BODY straight away when a type
            // is preset.
            return EVAL_BODY_BUFFERED;
        }
		else {
			// Otherwise iterate over the site's types
			if( m_Types.length == 0 )
				return SKIP_BODY;
			// This exposes the type at index 0 before the first evaluation. The length check above
			// keeps an empty type list from reaching this index.
			doBody();
			return EVAL_BODY_AGAIN;
		}
	}

	/**
	 * <p>Closes the envelope if defined and resets the tag.</p>
	 * 
	 * @throws JspException
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag() TagSupport.doEndTag()
	 */
	public int doEndTag() throws JspException {
		// This uses the same condition as doStartTag, so an end envelope is written only when a
		// start envelope was.
		if (isEnvelope() && !isTypePreset() ) {
			write(doEnvelopeEnd());
		}

		// Reset happens after the envelope check, which still reads m_Envelope and m_PresetType.
		clearDown();
		return EVAL_PAGE;
	}

	/**
	 * <p>Used with the {@code <ms:searchTypes>} tag when the body of 
	 * the tag has code inserted from the BodyContent object.</p>
	 * @see javax.servlet.jsp.tagext.Tag#doAfterBody()
	 */
	public int doAfterBody() throws JspException {
		writeOutBodyContent();

		// A preset type is written only once
		if( isTypePreset() )
			return SKIP_BODY;

		// With 4 types the body runs for indices 0 to 3, then SKIP_BODY is returned.
		m_Index++;
		if (m_Index < m_Types.length) {
			doBody();
			return EVAL_BODY_AGAIN;
		}
		return SKIP_BODY;
	}

	/** No submission is handled by this tag 
	 *   
	 * @param req The request (ignored)
	 * @return false always 
	 */
	public boolean processSubmission(HttpServletRequest req) {
		return false;
	}

	/**
	 * @see com.brimeria.client.taglib.TagImpl#buildMarkup()
	 */
	public String buildMarkup() throws JspException {
		StringBuffer buff = new StringBuffer();
        StringBuffer result = new StringBuffer();
        MsFormat default_format;
        
        // This allows use without doStartTag. When the mediator has no item, init runs again on
        // each call, which also resolves the preset type again.
        if( m_TargetItem == null )
            init();

        // Determine the correct tag body to use
        if( isTypePreset() )
        	default_format = new SearchTypesTagFormat(
								      getDefaultPresetBody("searchTypes"),
								      this);
        else
			default_format = new SearchTypesTagFormat(
								      getDefaultBody("searchTypes.body"),
								      this);
		// The formatted object is unused. All placeholders read from this tag.
		default_format.format("", buff);
        
        // Outside a JSP the envelope is added here, except for a preset type, matching doStartTag.
        if( m_notInJSP && ! isTypePreset() )
        {
            result.append( doEnvelopeStart( ) );
            result.append( buff.toString() );
            result.append( doEnvelopeEnd( ) );
        }
        else
        {
            result = buff;
        }
		return result.toString();
	}

	// ---------------- Private methods ---------------------------
 
	/**
	 * <p>Exposes the current type under the <i>id</i> attribute in the
	 * tag's pageContext.</p>
	 * 
	 * @throws JspException
	 */
	private void doBody() 
	throws JspException 
	{
		if (m_Id != null)
			pageContext.setAttribute(m_Id, m_Types[m_Index], PageContext.PAGE_SCOPE);
	}
    
    private void init()
    throws JspException
    {
        // Reads the mediator set by register(), so it must not run before registration.
        m_TargetItem = ((IItemTagMediator) m_ITagMediator).getItem();
        
        try
        {
            ISite site;
            if( m_TargetItem != null )
                site = m_TargetItem.getSite();            
            else
                site = ((ISiteTagMediator) m_ITagMediator).getISite();
                
            // All types are fetched even when one is preset, since both the iterated body and
            // doDefaultBody read m_Types.
            m_Types = site.getTypes();

            if( m_PresetTypeName != null )
            {
            	// The preset name is looked up within the same site as m_Types, under this tag's
            	// security context handle.
            	m_PresetType =
            		getMediasurface().getType( getSecurityContextHandle(),
            									   m_PresetTypeName,
            									   site.getKey() );
            }        
        }
        catch( Exception ex )
        {
            // Any failure, including a failed preset lookup, is rethrown as a JspTagException
            // under the chained message key.
            throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
        }
    }

    /**
     * <p>Iterates over Types</p>
     * @return the default BodyContent using the MsTypeFormat. 
     */
    String doDefaultBody()
    throws JspException
    {
        MsFormat default_body_iteration_format = 
            new MsTypeFormat( getDefaultBody(TAG_NAME + ".body.iteration") );
        
        StringBuffer buff = new StringBuffer();

        int types_count = m_Types.length;
        // Each type is formatted with the iteration template and appended in the order the site
        // returns them.
        for( int i = 0; i < types_count; i++ )
            // Do the formatting
            default_body_iteration_format.format( m_Types[i], buff );
        
        return buff.toString();
    }   

    /**
     * <c>[ Package access rights to support re-use within other tag 
     * classes ]</c>
     * <p>If envelope containing tags exist, then this 
     * method will format the envelope start tags based upon any 
     * attributes on this tag and return the formatted BodyContent.</p> 
     * @return String (version of BodyContent for the envelope)
     * @throws JspException
     */
    String doEnvelopeStart()
    throws JspException
    {
        String pattern;
        // Only the start envelope has a ".Multi" variant. The end envelope is the same either way.
        if( isMultiple() )
            pattern = getStartEnvelope( TAG_NAME + ".Multi" );
        else
            pattern = getStartEnvelope( TAG_NAME );

        MsFormat envelope_format = new MsFormat( pattern )
        {
            public IGetObjectProperty[] getPlaceHolderDefinition()
            {
                IGetObjectProperty form_key = new IGetObjectProperty()
                {
                    public String getName()
                    {
                        return "formKey";
                    }

                    public Object get( Object obj )
                    throws ResourceException, AuthorizationException
                    {
                        // Returns the formatted object, which is FORM_KEY ("type").
                        return obj;
                    }

                };

                return new IGetObjectProperty[] { form_key };
            }

        };

        StringBuffer buf = new StringBuffer();
        envelope_format.format( FORM_KEY , buf );
        return buf.toString();
    }

    /**
     * <c>[ Package access rights to support re-use within other tag 
     * classes ]</c>
     * @return the end envelope defined for {@code searchTypes}
     */
    String doEnvelopeEnd()
    {
        String pattern = getEndEnvelope( TAG_NAME );
        return pattern;
    }
    
	/**
	 * Always returns a non-null string. The result is "" when no type is resolved or its key
	 * cannot be read.
	 */
	public String getPresetTypeId()
	{
        		
		try
		{
			return m_PresetType.getKey().toString();
		}
		catch( AuthorizationException e ) {}
		catch( ResourceException e ) {}
		catch( NullPointerException e ) {}
		
		return "";
	}
    
    /** @return {@code true} if the tag's body attribute is <i>default</i> */        
    private boolean isBody()
    {
        return "default".equals(m_Body);
    }
    
	/** @return {@code true} if the tag's preset type   is set */        
	private boolean isTypePreset()
	{
		// This is the resolved type, not the attribute, so an unresolved name takes the non-preset
		// path.
		return m_PresetType != null;
	}

    
    /** @return {@code true} if the tag's envelope attribute is <i>default</i> */        
    private boolean isEnvelope()
    {
    	 return "default".equals(m_Envelope);
    }

    /** @return {@code true} if {@code setMultiple(...)/@multiple}
     *          is {@code true/yes} 
     */
    private boolean isMultiple()
    {
        return "true".equals( m_Multiple ) || "yes".equals( m_Multiple );
    }

  
}
