package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.IType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Abstract base class for implementing <code>&lt;attached_profile-entry&gt;</code>
 * and <code>&lt;attached_category-entry&gt;</code> tags. It performs iteration over
 * the items within the Item context. It is the responsibility 
 * of implementors to provide default body and format strings within the property 
 * bundle.
 */
abstract class AbstractItemChildEntryTag extends TagColleagueImpl
{

   //~ Instance/static variables ..............................................

   /** "default" */
   private String m_body;
   
   /** "default" */
   private String m_envelope;

   /** filter[=selected]*/
   private String m_filter;
   
   /** The item we are working with  */
   private IItem m_targetItem;
   
   /** the items we are iterating over */
   private IItem[] m_items;
   
   /** the current index into the above array */
   private int m_itemIndex;
   
   /** the type of children that are managed by this tag */
   private IType m_type;
   
   /** the parent tag */
   private AbstractItemChildTag m_parent;
   
   /** the formatter used to format each entry */
   private ItemChildItemFormat m_bodyFormat;
   
   /** the formatter for the enclosing envelope */
   private ItemChildTypeFormat m_envelopeFormat;
   
   /** The (unordered) set of Items that are currently children of
    * the target item. If a particular item is a member of this set,
    * it should be marked as selected in this tag's substitution
    * parameters.
    */
   private Set m_selectedItems;
   
   //\ Resource strings obtained in call to init()
   private String ENVELOPE_START  = null; 
   private String DEFAULT_BODY    = null;
   private String ENVELOPE_END    = null;
   private String DEFAULT_NOOUTPUT = null;
   
   /** textual only key used if none set */
   private static final String CONFIG_NOOUTPUT = "noneSet";
   
   
   //~ Abstract methods .......................................................

   /** Returns the tag's name. */
   abstract String getTagName();
   
   /**
    * Returns the class of the parent tag for this tag. 
    * See {@link AbstractItemChildTag}
    */
   abstract Class getParentClass();
   //~ Methods ................................................................

   /** Sets the body (body="default") */
   public void setBody(String s) {
      m_body = s;
   }
   
   /** Sets the envelope (envelope="default") */
   public void setEnvelope(String s) {
      m_envelope = s;
   }

   public void setFilter(String s) {
	   m_filter = s;
   }
   
   
   /** Returns whether or not to include the default body */
   private boolean isBody() {
      return "default".equals(m_body);
   }
   
   /** Returns whether or not to include the default envelope */
   private boolean isEnvelope() {
      return "default".equals(m_envelope);
   }
   
   /** 
    * Locates the parent item child tag 
    */
   private void findParentTag() throws JspException {
      m_parent =
         (AbstractItemChildTag) TagSupport.findAncestorWithClass(this, getParentClass());
	
      if (m_parent == null)
         throw MaeUtils.createJspTagException(pageContext, "parentNotFound_parentName",
            getParentClass().getName());
   }
   
   /**
    * Performs per request (ie jsp page) initialisation. Should be called from
    * doStartTag.
    */
   private void init() throws JspException {
      // Find parent
      findParentTag();
      
      // Obtain the type of the children allowed from parent
      m_type   = m_parent.getType();
      
      // Obtain verb from parent tag to see if we should be display only
      if(m_parent.getVerbId() == ITagMediator.DISPLAY)
          setDisplayOnly(true);
      else
        setDisplayOnly(false);
     
      
      // Obtain resource bundle strings
      ENVELOPE_START   = getStartEnvelope(getTagName());
      DEFAULT_BODY     = getDefaultBody(getTagName() + ".body");
      ENVELOPE_END     = getEndEnvelope(getTagName());
      DEFAULT_NOOUTPUT = getPart(getTagName(), CONFIG_NOOUTPUT);  
      
      // Create formatters
      m_bodyFormat     = new ItemChildItemFormat(DEFAULT_BODY, this);
      m_envelopeFormat = new ItemChildTypeFormat(ENVELOPE_START, m_parent);
      
      findItems();
   }
   
   /** 
    * Clears down all member variables to prevent state from persisting between
    * requests.
    * Subclasses should call super.clearDown() from within any of their clearDown()
    * methods.
    */
   public void clearDown() {
      super.clearDown();
      
      m_body = null;
      m_envelope = null;
      m_filter = null;
      m_targetItem = null;
      m_items = null;
      m_itemIndex = 0;
      m_type = null;
      m_parent = null;
      m_bodyFormat = null;
      m_envelopeFormat = null;
      m_selectedItems = null;
      this.ENVELOPE_START  = null;
      this.DEFAULT_BODY    = null;
      this.ENVELOPE_END    = null;
   }
   
   /**
    * Writes out the first half of the default entry envelope, calculates the items
    * that should be iterated over, and skips the body if the body is not default.
    */
   public int doStartTag() throws JspException {
      // Load resources
      init();         

      // Output start envelope if in default mode
      if(isEnvelope()) {
         // Create a substitution parameters object
         write(m_envelopeFormat.format(m_type,null).toString());
      }
      
      if(isBody()) {
         // Simply write everything we have and skip the body
         write(buildDefaultBody());
         
         return SKIP_BODY;
      } else {
         // Only process if we have any tags to loop over
         if(m_items.length > 0) {
            // Index through the items in m_items
            m_itemIndex = 0;
            setPageAttributes();
            return EVAL_BODY_BUFFERED;
         } else {
            return SKIP_BODY;
         }
      }
   }
   
   /**
    * Writes out the non-default envelope.
    */
   public int doEndTag() throws JspException {
      try {
         // Write the envelope markup
         if(isEnvelope()) {
            write(ENVELOPE_END);
         }
         return EVAL_PAGE;
      } finally {
         // Cleanup
         clearDown();
      }
   }
   
   /**
    * Sets the page attributes for the next iteration, moves the loop onto the next
    * item, accumulating the body.
    */ 
   public int doAfterBody() throws JspException {
      // Move to next index
      m_itemIndex++;
      
      // Check to see if we need to process again
      if(m_itemIndex < m_items.length) {
         // If so set the page attributes for the new value
         setPageAttributes();
         
         // Keep going...
         return EVAL_BODY_AGAIN;
      } else {
         // Finished so write out the variables and end
         // Write out the body content
         writeOutBodyContent();
         return SKIP_BODY;
      }
   }
   
   /** 
    * Sets the pageContext variables for the current item. 
    */ 
   private void setPageAttributes() throws JspException {
      IItem item = m_items[m_itemIndex];
      String key = item.getKey().toString();

      if(getId() != null) {
         pageContext.setAttribute(getId(), item);
      }
      // Set the form value to that targetIds are selected
      pageContext.setAttribute("formValue", key);
      pageContext.setAttribute("selected", new Boolean(isSelected(item)));
      if (m_filter != null) {
    	  pageContext.setAttribute("filter", m_filter);
      }
   }
   
   /** Returns whether the given item is selected
    * or not. The item is selected if it is a member of m_selectedItems.
    */
   boolean isSelected(IItem item) {
      return m_selectedItems.contains(item);
   }
   
   
   /**
    * This method should never be called since information about parent/child
    * relationship verbs is kept in the parent and it is the module and parent tag 
    * that is responsible for processing the associated submission. 
    */
   public boolean processSubmission(HttpServletRequest theRequest) throws JspException {
      throw MaeUtils.createJspTagException(pageContext, "invalidProcessSubmissionCall_tagname", "AbstractItemChildEntryTag");
   }
   
   /** 
    * Called directly by the parent tag container to support inclusion within child/parent
    * associations.
    */ 
   public String buildMarkup()
   throws JspException
   {
      // Load resources
      init();

      // Format start envelope - Create a substitution parameters object
      StringBuffer result = new StringBuffer();
      m_envelopeFormat.format(m_type,result);
      result.append(buildDefaultBody());

      // Format end envelope
      result.append(ENVELOPE_END);
      return result.toString();
   }
   
   /** 
    * Called directly by the parent tag container to support inclusion within child/parent
    * associations. The default body is simply a list of IItems represented by the 
    * associated tag with the ordering assumed. 
    * @return the default body based on the items found. 
    */ 
   private String buildDefaultBody()
   throws JspException
   {
      StringBuffer body = new StringBuffer();
      
      // Display __None Set__ message if viewing and no data found
      if(m_items.length == 0 && m_parent.getVerbId() == ITagMediator.DISPLAY) {
         body.append(DEFAULT_NOOUTPUT);
      } else { 
         // Iterate over found items
         for(m_itemIndex = 0; m_itemIndex < m_items.length; ) {
            // Format each item
            m_bodyFormat.format(m_items[m_itemIndex], body);
            m_itemIndex++;
         }
      }
      return body.toString();
   }

   /** Obtain the list of child items from the API  */
   private void findItems()
   throws JspException
   {
      m_items = null;
      m_selectedItems = new HashSet();
      
      try
      {
         // Get the list of children to the parent item
         List itemList = m_parent.getChildrenOfType(m_type);
         
         // If we are in edit (or new) mode
         // and not restricted to the 'selected' items
         if ( (m_parent.getVerbId() != ITagMediator.DISPLAY) 
        		&& !"selected".equals(m_filter)) {
	         // Obtain the list of all items available for the type
            m_items = m_type.getAllItems();
         } else {
        	 m_items = new IItem[itemList.size()];
        	 itemList.toArray(m_items);
         }

         // Create a set of the selected items for quick access
         for(int i=0; i<itemList.size(); i++) {
            m_selectedItems.add(itemList.get(i));
         }
         
      } catch(Exception exception) {
         throw MaeUtils.asJspTagException(pageContext, exception, "errorAccessingAPI_excMsg");
      }
   }   
}
