/*
 * Shared behaviour for simple search-form field tags that must sit inside an advancedSearchForm
 * tag; a subclass supplies only its tag name and form key. On start the tag registers with its
 * AdvancedSearchFormTag ancestor. It then either writes default markup from the '<tag name>.body'
 * pattern with the form key filled in, or exposes the form key as the page attribute formKey and
 * lets the page's own body render once.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

abstract class SearchFormTagColleageSupport extends  TagColleagueImpl {

	protected static final String FORM_KEY = "formKey";
	
	/**
	 * Body attribute; only the exact string default selects the built-in markup.
	 */
	private String m_Body;
	
	public SearchFormTagColleageSupport() {
		super();
	}
	
abstract String getTagName();
 
abstract String getFormKey();
	
	public void setBody(String theBody) {
		m_Body = theBody;
	}
	
	/**
	 * Throws a parentTagNotFound tag exception, naming this tag and advancedSearchForm, when no
	 * AdvancedSearchFormTag encloses it; otherwise the ancestor becomes this tag's mediator.
	 */
	void register() throws JspTagException{
		AdvancedSearchFormTag parent_tag =
	      (AdvancedSearchFormTag) findAncestorWithClass(this,
	                                                    AdvancedSearchFormTag.class);
	    if (parent_tag == null) {
	      Object[] args = {getTagName(), "advancedSearchForm"};
	      throw MaeUtils.createJspTagException(pageContext,
	                                           "parentTagNotFound",
	                                           args);
	    }
	    parent_tag.registerTag(this);
	    setMediator(parent_tag);
	  }
	
	  public int doStartTag() throws JspException{
	    register();
	    if (isBodyDefault()) {
	        write(buildMarkup());
	      return SKIP_BODY;
	    }
	    else {
	    	// Page scope makes formKey visible to the body content that is evaluated next.
	    	pageContext.setAttribute(FORM_KEY,
	                                 getFormKey(),
	                                 pageContext.PAGE_SCOPE);
	      return EVAL_BODY_BUFFERED;
	    }
	  }
	  
	  @Override
	  public int doAfterBody()
	    throws JspException {
	    // The body is written exactly once, and returning SKIP_BODY ends evaluation without
	    // repeating it.
	    writeOutBodyContent();
	    return SKIP_BODY;
	  }
	  
	  @Override
	  public boolean processSubmission(HttpServletRequest theRequest) {
	    return false;
	  }

	  public String buildMarkup() throws JspException {
			String pattern = getDefaultBody(getTagName()+".body");
			// The pattern's formKey placeholder is replaced by the format target, which is the
			// subclass's form key passed below.
			MsFormat default_format = new MsFormat(pattern) {
			@Override
			public IGetObjectProperty[] getPlaceHolderDefinition() {
				IGetObjectProperty form_key =
				new IGetObjectProperty() {
					@Override
					public String getName() {
					return FORM_KEY;
				}
				
			    @Override
				public Object get(Object target)
			      throws ResourceException, AuthorizationException {
			    	return target;
				}
			 };
			    	
			    return new IGetObjectProperty[] {form_key};
			  }
			};

		  StringBuffer buf = new StringBuffer();
		  default_format.format(getFormKey(), buf);
		  return buf.toString();
		  }
	  
	  boolean isBodyDefault() {
		    return "default".equals(m_Body);
		  }

}
