package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.IUser;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * <pre>
 * 
 * 	The searchAuthors tag lists the users of a site. If the tag's mediator
 * provides an item, the users of that item's site are used, otherwise
 * the users of the mediator's site.
 * 
 * 	As the list of users is enumerated in the tag body, each user is
 * stored in the page scoped attribute named by the id attribute.
 * 
 * 	The Envelope dictates whether use of the searchAuthors tag will generate
 * the default envelope markup.
 * 
 * 	The Body dictates whether use of the searchAuthors tag will generate
 * the default body markup.
 * 
 * </pre>
 * <p/>This tag must be nested inside an advancedSearchForm tag.
 */
public class SearchAuthorsTag extends TagColleagueImpl {
    
    // name of this tag
    private final static String TAG_NAME = "searchAuthors";
    
    // name of form key which holds this kind of item selection
    final static String FORM_KEY = "author";
    
 
    /**
     * Attribute values are kept as given. Body, envelope and multiple are compared as exact
     * lowercase strings, so null or any other spelling means off.
     */
    private String m_Id , m_Body, m_Envelope, m_Multiple;
    private    IItem    m_TargetItem;
    private    IUser[]    m_Users; 
    private    int         m_Index;
    /**
     * True until doStartTag runs. While true, buildMarkup wraps its output in the envelope itself,
     * because no doStartTag or doEndTag will write it.
     */
    private boolean     m_notInJSP = true;

    // overridden so that we can clear down the local variables
    public void clearDown() {
        // Resets every field so a pooled tag instance starts its next use without the previous
        // users or attributes.
        super.clearDown();
        m_Body                 =    null;
        m_Envelope             =    null;
        m_Id                   =    null;
        m_Index                =    0;
        m_Multiple             =    null;
        m_TargetItem       =   null;
        m_Users            =    null;
        m_notInJSP         = true;
    }
    
    /**
     * The tag id. 
     */
    public void setId(String theId) {
        m_Id = theId;
    }
    
    /**
     * If Default, tag generates body text
     */
    public void setBody(String theBody) {
        m_Body = theBody;
    }

    /**
     * If true or yes, tag uses the multiple selection envelope.
     */
    public void setMultiple(String theMultiple) {
        m_Multiple = theMultiple;
    }

    /**
     * If Default, tag generates author search's envelope text.
     */
    public void setEnvelope(String theEnvelope) {
        m_Envelope = theEnvelope;
    }

    /**
     * Registers this tag with its parent tag of type AdvancedSearchFormTag and uses
     * that tag as its mediator.
     * 
     * @throws JspTagException thrown if the tag is not used inside
     * the <code>advancedSearchForm</code> tag.
     */
    void register() throws JspTagException {
      // Uses the nearest enclosing advancedSearchForm as mediator. init depends on the mediator
      // being set here first.
      AdvancedSearchFormTag parent_tag = (AdvancedSearchFormTag)findAncestorWithClass(this,AdvancedSearchFormTag.class);
      if (parent_tag == null) {
    	Object[] args = { TAG_NAME, "advancedSearchForm" };
        throw MaeUtils.createJspTagException(pageContext, "parentTagNotFound", args);
      }
      parent_tag.registerTag(this);
      setMediator(parent_tag);
    }

    public int doStartTag() throws JspException {
      register();
      init();

      // Set before buildMarkup runs, so the envelope written here and in doEndTag is not also
      // added by buildMarkup.
      m_notInJSP = false;
      
      if (isEnvelope()) {
        write(doEnvelopeStart());
      }
      // The default body replaces the JSP body entirely. Otherwise the first user is exposed and
      // the body is evaluated once per user.
      if (isBody()) {
        // render the default body markup
        write(buildMarkup());
        return SKIP_BODY;
      } else {
        if (m_Users.length == 0) {
          return SKIP_BODY;
        }
        doBody();
        return EVAL_BODY_BUFFERED;
      }
    }

    public int doEndTag() throws JspException {
        if (isEnvelope()) {
            write(doEnvelopeEnd());
        }
        clearDown();
        return EVAL_PAGE;
    }
    public int doAfterBody() throws JspException {
        writeOutBodyContent();

        // Advances to the next user and repeats the body until every user has been exposed.
        m_Index += 1;
        if (m_Index < m_Users.length) {
            doBody();
            return EVAL_BODY_BUFFERED;
        } else {
            return SKIP_BODY;
        }
    }

	/**
	 * 	The searchAuthors tag does not process any submission.
	 * 
	 * @return false
	 */
	public boolean processSubmission(HttpServletRequest req) {
		return false;
	}
		
	public String buildMarkup() throws JspException {

		StringBuffer buff = new StringBuffer();
		StringBuffer result = new StringBuffer();

        // Users may not be loaded when this is called outside doStartTag. init also reruns
        // whenever the mediator has no item, since m_TargetItem then stays null.
        if (m_TargetItem == null) {
          init();
        }

		MsFormat default_format = new SearchAuthorsTagFormat(getDefaultBody("searchAuthors.body"),this);
        default_format.format("", buff);

		if (m_notInJSP) {
			result.append(doEnvelopeStart());
			result.append(buff.toString());
			result.append(doEnvelopeEnd());
		}
		else {
			result = buff;
		}
		return result.toString();
	}
    
    /*
     *
     *    U S E R    S E L E C T    T A G    S U P P O R T
     *
     */        

    private void doBody() throws JspException {
    	    
        if (m_Id != null) {
            pageContext.setAttribute(m_Id, m_Users[m_Index],
                PageContext.PAGE_SCOPE);
        }
    }
    
    private void init() throws JspException {
        // The mediator must be an IItemTagMediator. Its item's site takes precedence; only without
        // an item is the mediator's own site used, and the mediator then must also be an
        // ISiteTagMediator. Any failure while loading users is rethrown as a JspTagException.
        m_TargetItem = ((IItemTagMediator)m_ITagMediator).getItem();
  
				try {
				ISite site;
				if (m_TargetItem != null) {
					site = m_TargetItem.getSite();
				}
				else {
					site = ((ISiteTagMediator)m_ITagMediator).getISite();
        }
        m_Users    = site.getUsers();
      } catch (Exception ex) {
        throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
			}
    }		
	/**
	 * 	Builds the body markup by formatting each user with the iteration pattern.
	 * 
	 * @return markup representing the body text of the searchAuthors tag.
	 * 
	 * @throws JspException if any value encountered is invalid
	 */
	String doDefaultBody() throws JspException {
               
		// Get template for Body iterator from default properties.
		MsFormat default_body_iteration_format = new MsUserFormat(getDefaultBody("searchAuthors.body.iteration"));
    	StringBuffer buff = new StringBuffer();
    	
    	// An empty user list yields empty markup.
    	int users_count = m_Users.length;
       for (int i = 0;i<users_count; i++) {
            default_body_iteration_format.format(m_Users[i],buff);
       }    	

    	return buff.toString();
    }


	/**
	 * 	Builds the start of the envelope markup, using the multiple selection
	 * 	envelope if the multiple attribute is set.
	 * 
	 * @return markup representing the start of the author envelope text.
	 * 
	 * @throws JspException if any value encountered is invalid
	 */
	String doEnvelopeStart() throws JspException {

		// Build base pattern for envelope
        String pattern; 
        if (isMultiple()) {
			pattern = getStartEnvelope("searchAuthors.Multi");
        }
        else {
			pattern = getStartEnvelope("searchAuthors");
		}
    	MsFormat envelope_format = new MsFormat(pattern) {

    		public IGetObjectProperty[] getPlaceHolderDefinition() {

    			// Get form key.
    			IGetObjectProperty form_key = new IGetObjectProperty() {

    				public String getName() {
    					return "formKey";
    				}
    				/**
    				 * 	@return formKey
    				 * 
    				 * @throws ResourceException if any problem occurs within the resource
    				 * @throws AuthorizationException if authorization is denied
    				 */
    				public Object get(Object obj) throws ResourceException, AuthorizationException {
    					return obj;
    				}
    			};
    			return new IGetObjectProperty[] { form_key };
    		}
    	};
    	StringBuffer buf = new StringBuffer();
    	// The formKey placeholder returns the formatted object itself, so it expands to FORM_KEY,
    	// that is author.
    	envelope_format.format(FORM_KEY,buf);

    	return buf.toString();

	}
	
	/**
	 * 	Builds the end of the envelope markup.
	 * 
	 * @return markup representing the end of the author envelope text.
	 */
	String doEnvelopeEnd()  {

		// Build base pattern for envelope
		String pattern = getEndEnvelope("searchAuthors"); 
    	return pattern;
	}

	// Should a default body be appended to the search's markup?
	private boolean isBody() {
		return "default".equals( m_Body );
	}
	
	// Is default envelope markup to be appended to search's markup
	private boolean isEnvelope() {

		return "default".equals( m_Envelope );
	}

	// Should the multiple selection envelope be used?
	private boolean isMultiple() {
		return "true".equals( m_Multiple ) || "yes".equals( m_Multiple );
	}
}
