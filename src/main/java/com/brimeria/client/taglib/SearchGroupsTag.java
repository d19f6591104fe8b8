/*
 * Lists a site's groups inside an advancedSearchForm tag, either as built-in markup or by
 * repeating the page's body once per group. doStartTag registers with the AdvancedSearchFormTag
 * ancestor, loads the groups through the mediator and optionally writes an opening envelope. It
 * then either writes default markup or walks m_Groups with m_Index, exposing each group under the
 * id attribute. doEndTag writes the closing envelope and clears all state for reuse. buildMarkup,
 * SearchGroupsTagFormat and doDefaultBody form a cycle: the outer pattern's iteration placeholder
 * calls back into this tag to format every group.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IGroup;
import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class SearchGroupsTag extends TagColleagueImpl {
	
	private static final String TAG_NAME = "searchGroups";
	static final String FORM_KEY = "group";
	private String m_Id;
	private String m_Body;
	private String m_Envelope;
	/**
	 * Multiple attribute; true or yes, compared case-sensitively, selects the multi-select
	 * envelope pattern.
	 */
	private String m_Multiple;
	
	private IItem m_TargetItem;
	private IGroup[] m_Groups;
	private int m_Index;
	/**
	 * True until doStartTag runs; tells buildMarkup whether it must add the envelope itself.
	 */
	private boolean m_notInJSP = true;
	
	  /**
	   * Unsets all of the member variables so that this object can be reused.
	   */
	  @Override
	  public void clearDown() {
	    super.clearDown();
	    m_Body = null;
	    m_Envelope = null;
	    m_Id = null;
	    m_Index = 0;
	    m_Multiple = null;
	    m_TargetItem = null;
	    m_Groups = null;
	    m_notInJSP = true;
	  }

	  public void setId(String theId) {
	    m_Id = theId;
	  }

	  public void setBody(String theBody) {
	    m_Body = theBody;
	  }
	   
	  public void setMultiple(String theMultiple) {
	    m_Multiple = theMultiple;
	  }
	  
	  public void setEnvelope(String theEnvelope) {
	    m_Envelope = theEnvelope;
	  }
	  
	  
	  
	  
	  void register() throws JspTagException {
	    AdvancedSearchFormTag parent_tag =
	      (AdvancedSearchFormTag) findAncestorWithClass(this,
	                                                    AdvancedSearchFormTag.class);
	    if (parent_tag == null) {
	      Object[] args = {TAG_NAME, "advancedSearchForm"};
	      throw MaeUtils.createJspTagException(pageContext,
	                                           "parentTagNotFound",
	                                           args);
	    }
	    parent_tag.registerTag(this);
	    setMediator(parent_tag);
	  }
	
	  @Override
	  public int doStartTag() throws JspException {
	    register();
	    init();
	    // Cleared before any markup is built, so buildMarkup leaves the envelope to this method
	    // instead of writing it a second time.
	    m_notInJSP = false;
	    if (isEnvelope()) {
	    	write(doEnvelopeStart());
	       }
	    if(isBody()) {
	    	write(buildMarkup());
	    	
	    	return SKIP_BODY;
	    }
	    else {
	    	// With no groups the body is never evaluated, but doEndTag still runs and closes any
	    	// envelope that was opened.
	    	if (m_Groups.length == 0) {
	    		return SKIP_BODY;
	    	}
	    	// Exposes the group at m_Index, which is 0 on first use and after clearDown, before
	    	// the body is first evaluated.
	    	doBody();
	      return EVAL_BODY_BUFFERED;
	    }
	  }
	  
	  
	  
	  @Override
	  public int doEndTag() throws JspException {
	    if (isEnvelope()) {
	    	write(doEnvelopeEnd());
	    }
	    // Resets every field, including m_notInJSP, so the instance starts clean on its next use.
	    clearDown();
	    return EVAL_PAGE;
	  }
	
	  /**
	   * Writes out the body and repeats it for the next group, if any.
	   */
	  @Override
	  public int doAfterBody() throws JspException {
	    writeOutBodyContent();
	    // Moves to the next group; with three groups the body runs for indices 0, 1 and 2, and the
	    // third call returns SKIP_BODY.
	    m_Index++;
	    if (m_Index < m_Groups.length) {
	      doBody();
	      return EVAL_BODY_AGAIN;
	    }
	    return SKIP_BODY;
	  }
	
	  @Override
	  public boolean processSubmission(HttpServletRequest theRequest) {
	    return false;
	  }

	public String buildMarkup() throws JspException {
		StringBuffer buff = new StringBuffer();
		StringBuffer result = new StringBuffer();
		
		// Loads the groups when doStartTag has not already done so; init also reruns whenever the
		// mediator supplied no item.
		if (m_TargetItem == null) {
		      init();
		    }
		// The iteration placeholder ignores its target, so an empty string is passed.
		MsFormat default_format = new SearchGroupsTagFormat(getDefaultBody("searchGroups.body"), this); 
		default_format.format("", buff);
		// When doStartTag has not run, the result carries its own envelope; otherwise doStartTag
		// and doEndTag write it.
		if (m_notInJSP){
		result.append(doEnvelopeStart());
		result.append(buff.toString());
		result.append(doEnvelopeEnd());
		
		}else{
			result=buff;
		}
		
		
        
		return result.toString();
	  }
	
	 
	  
	  private void doBody() throws JspException {
	    // Without an id attribute the body sees no per-group variable but is still repeated once
	    // per group.
	    if (m_Id != null) {
	      pageContext.setAttribute(m_Id,
	                               m_Groups[m_Index],
	                               pageContext.PAGE_SCOPE);
	    }
	  }
	  
	  private void init() throws JspException {
		    // The site comes from the mediator's item when there is one, otherwise straight from
		    // the mediator treated as a site mediator.
		    m_TargetItem = ((IItemTagMediator) m_ITagMediator).getItem();
		    try {
		      ISite site;
		      if (m_TargetItem != null) {
		    	  site = m_TargetItem.getSite();
		      }
		      else {
		    	  site = ((ISiteTagMediator) m_ITagMediator).getISite();
		      }
		      
		      m_Groups = site.getGroups();         
		      		      		      
		    }
		    catch (Exception ex) {
		      throw MaeUtils.asJspTagException(pageContext,
		                                       ex,
		                                       "chainedException_excMsg");
		    }
		  }
	  String doDefaultBody() throws JspException {
		  MsFormat default_body_iteration_format = new MsGroupFormat(getDefaultBody("searchGroups.body.iteration"));
			StringBuffer buff = new StringBuffer();
			
			// Each group is formatted with the iteration pattern in array order and appended; with
			// no groups the result is an empty string.
			int groups_count = m_Groups.length;
			for(int i = 0; i < groups_count; i++){
				
					default_body_iteration_format.format(m_Groups[i], buff);		
		}
			return buff.toString();
		  }
	  
	  String doEnvelopeStart() throws JspException{
		  String pattern;
		  // The opening pattern depends on the multiple attribute, while doEnvelopeEnd always uses
		  // the searchGroups end pattern.
		  if (isMultiple()){
			   pattern = getStartEnvelope("searchGroups.Multi");
		  }else{
			  pattern = getStartEnvelope("searchGroups");
		  }	  
		  MsFormat envelope_format = new MsFormat(pattern) {
			    	@Override
					public IGetObjectProperty[] getPlaceHolderDefinition() {
			    	IGetObjectProperty form_key =
			    	    new IGetObjectProperty() {
			    	      @Override
						public String getName() {
			    	        return "formKey";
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
			    	  // Fills the envelope's formKey placeholder with the constant group.
			    	  envelope_format.format(FORM_KEY, buf);
			    	  return buf.toString();
			    	  }
	  
	  
	  String doEnvelopeEnd(){
		  String pattern = getEndEnvelope("searchGroups");
	
		  return pattern;
		  
	  }
	  
	  private boolean isBody() {
		    return "default".equals(m_Body);
		  }
	  private boolean isEnvelope() {
		    return "default".equals(m_Envelope);
		  }
	  private boolean isMultiple() {
		    return "true".equals(m_Multiple) ||
		        "yes".equals(m_Multiple);
		  }

}
