package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.client.IType;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Abstract base class for sharing common functionality  
 * between the <code>&lt;attached_profiles&gt;</code> and the 
 * <code>&lt;attached_categories&gt;</code> tags. This is not part of the public
 * API and could be subject to change. Subclasses MUST implement the 
 * {@link ITagColleague#clearDown clearDown()} method if there are additional 
 * members requiring reset per request.
 */
abstract class AbstractItemChildTag extends TagColleagueImpl
{

   //~ Instance/static variables ..............................................

   /** "default" */
   private String m_body;
   
   /** "default" */
   private String m_envelope;

   
   /** Can only be null until first set of types specified */
   private String m_typeFilterString; 
    
   /** The verb within the mediator tag context */
   private int m_verb;
   
   /** the types that we will be adding/removing children of */   
   private IType[]  m_types;
   
   /** The item we are working with  */
   private IItem m_targetItem;
   
   /** the current index into the types we are iterating over */
   private int m_typeIndex;
      
   /** the type we are iterating over */
   private IType m_type;
   
   /** The Map of current children associated with the target item
    * within a {@link #doStartTag} invocation keyed by the type of 
    * the children (List of IItem objects)
    */
   private Map m_items;
   
   static final String FILTER_EXTENSION = ".hiddenfilter";
    
   //\ Resource strings obtained in call to init()
   private String ENVELOPE_START    = null; 
   private String ENVELOPE_END      = null;
    
   //\ Implementation
   private final String ITEM_TYPE_FILTER_TEMPLATE = getString(getTagName() + ".body" + FILTER_EXTENSION);
   
   //~ Abstract methods .......................................................
   
   /**
    * Remove the given item from the set of children of the target IItem
    * @param theChild the child to be removed
    */ 
   abstract void removeChild(IItem theChild)
   throws AuthorizationException, ResourceException, LockException;
   
   /**
    * Add the given item as a child of the target IItem
    * @param theChild the child to be added
    */ 
   abstract void addChild(IItem theChild)
   throws AuthorizationException, ResourceException, LockException;
   
   /** The name of the form field used to communicate type members */
   abstract String getTypeFilterFormKey();
   
   /** Returns the name of the tag */
   abstract String getTagName();
   
   /** Returns the name of the child tag */
   abstract String getChildTagName();
   
   /** Returns the set of children types for the target item */
   abstract IType[] getChildTypes()
   throws AuthorizationException, ResourceException;
   
   /** Returns all of the current children */
   abstract ILink[] getCurrentChildren()
   throws AuthorizationException, ResourceException;
   
   /** Returns the prefix to use for form variables */
   abstract String getFormKeyPrefix();
   
   //~ Methods ................................................................
   
   /**
    * Sets the comma delimited String of IType names to be associated 
    */
    public void setTypes(String theTypes)
    throws JspException
    {
      m_typeFilterString = theTypes;
    }
      
   /** Sets the body (body="default") */
   public void setBody(String theBody) {
      m_body = theBody;
   }
   
   /** Sets the envelope (envelope="default") */
   public void setEnvelope(String theEnvelope) {
      m_envelope = theEnvelope;
   }
   
   /** Returns whether or not to include the default body */
   boolean useDefaultBody() {
      return "default".equals(m_body);
   }
   
   /** Returns whether or not to include the default envelope */
   boolean useEnvelope() {
      return "default".equals(m_envelope);
   }
   
   /** Returns the current verb */
   int getVerbId() {
      return m_verb;
   }
   
   /** Returns the Item we are working with  */
   IItem getTargetItem() {
      return m_targetItem;
   }
   
   /** Returns the target type  */
   IType getType() {
      return m_type;
   }
   
   /** 
    * Returns the List of IItem objects of the specific type requested
    * @param type the type to search for
    * @return the List of objects found which could be empty
    */
   List getChildrenOfType(IType type) {
      List result = (List) m_items.get(type);
      if (result == null) {
         // If nothing is found for the given type then guarantee that it
         // will not be null by creating and returning a known empty object.
         // Since we have to do this lookup anyway, by adding the placeholder
         // then future lookups will find the reference rapidly.
         result = Collections.EMPTY_LIST;
         m_items.put(type, result);
      }
      return result;
   }
   
   /**
    * Performs per request (ie jsp page) initialisation. Should be called from
    * doStartTag.
    */
   private void init()
   throws
      JspException
   {
      try {
         // Ensure that we have the correct mediator type
         if (!(m_ITagMediator instanceof IItemTagMediator))
         {
            throw MaeUtils.createJspTagException(pageContext,
                                                 "incorrectTagMediator_expected",
                                                 "IItemTagMediator");
         }

         // Obtain the Item we are dealing with
         m_targetItem = ((IItemTagMediator) m_ITagMediator).getItem();

         // Obtain verb from parent tag to see if we should be display only
         m_verb = ((IItemTagMediator) m_ITagMediator).getVerbId();
         if(m_verb == ITagMediator.DISPLAY)
            setDisplayOnly(true);
         else
           setDisplayOnly(false);
      
         // Obtain resource bundle strings
         ENVELOPE_START   = getStartEnvelope(getTagName());
         ENVELOPE_END     = getEndEnvelope(getTagName());
   
         // Obtain the list of current children 
         loadCurrentChildren();
         
         // Obtain the available types
         IType[] types = getChildTypes();
         
         // If a type string has been communicated then overwrite
         // the list of types used
         if(m_typeFilterString != null) {
            m_types = calculateTypeList(types, m_typeFilterString);
         } else {
            m_types = types;
         }
      } catch (AuthorizationException ae) {
         throw MaeUtils.asJspTagException(pageContext, ae, "authorizationException_excMsg");
      } catch (ResourceException re) {
         throw MaeUtils.asJspTagException(pageContext, re, "resourceException_excMsg");
      }
   }
   
   /** 
    * Locates all current children of the relationship and stored them
    * indexed by type.
    */
   private void loadCurrentChildren()
   throws AuthorizationException, ResourceException {
      // Create the Map to hold the results
      m_items = new HashMap();
      
      // Obtain all children
      ILink[] children = getCurrentChildren();
      
      // Loop over the children found
      for(int i=0; i<children.length; i++) {
         // Obtain the child item
         IItem child = children[i].getChildItem();
         // Obtain the type of the child
         IType type = child.getType();
         // see if there are any items of the given type already
         List childrenForType = (List) m_items.get(type);
   
         // If there are no items found create one now
         if(childrenForType == null) {
            childrenForType = new ArrayList();
         }
         
         // Add the current item to it
         childrenForType.add(child);

         // Replace the found list, the new list or the list with the added item back in the map
         m_items.put(type, childrenForType);
      }
   }
   
   /** 
    * Writes out the first half of the default entry envelope, calculates the items
    * that should be iterated over, and skips the body if the body is not default. 
    */
   public int doStartTag()
   throws
      JspException
   {
      
      register();
      
      // Load resources
      init();
      
      // Write opening content if necessary
      if(useEnvelope()) {
          write(ENVELOPE_START);
      }
      
      if(useDefaultBody()) {
         // Simply write everything we have and skip the body
         write(buildDefaultBody());
         return SKIP_BODY;
      } else {
         // Only process if we have any tags to loop over
         if(m_types.length > 0) {
            // Index through the items in the loop
            m_typeIndex = 0;
            // Set the type
            m_type = m_types[m_typeIndex];
            // Set the page variables
            setPageAttributes();
            // Keep going...
            return EVAL_BODY_BUFFERED;
         } else {
            return SKIP_BODY;
         }
      }
   }

   /** 
    * Clears the members of any state specific to a single processing request.
    */
   public void clearDown() {
      super.clearDown();
      m_typeFilterString = null;
      m_verb   = -1;
      m_types = null;
      m_items = null;
      m_targetItem = null;
      m_typeIndex = 0;
      m_type = null;
	  this.ENVELOPE_START = null;
	  this.ENVELOPE_END   = null;
   }

   /** 
    * Sets the page attributes for the current type.
    */ 
   private void setPageAttributes() throws JspException {
      try {
         if(getId() != null) {
            pageContext.setAttribute(getId(), m_type);
         }
         pageContext.setAttribute("formKey", getFormKeyPrefix() + m_type.getKey());
      } catch(Exception exception) {
         throw MaeUtils.asJspTagException(pageContext, exception, "chainedException_excMsg");
      }
   }

   
   /** 
    * Checks to see if we need to process another entry of the items. If so set pageContext values
    * if not accumulate body content.
    */ 
   public int doAfterBody()
   throws
      JspException
   {
      // Move to next index
      m_typeIndex++;
      
      // Check to see if we need to process again
      if(m_typeIndex < m_types.length) {
         // Move onto the next type
         m_type = m_types[m_typeIndex];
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
    * Writes out the non-default envelope.
    */
   public int doEndTag() throws JspException {
      try {
         // Write closing content if necessary
         if (useEnvelope()) {
            write(ENVELOPE_END);
         }
         write(getFilterString());
      } finally {
         clearDown();
      }
      return EVAL_PAGE;
   }
   
   /** Fills the hidden filter template with the form key and the requested types */
   private String getFilterString() {  
      StringBuffer buff = new StringBuffer(ITEM_TYPE_FILTER_TEMPLATE);
      String variable_name = "{variablename}";
      int index_name = ITEM_TYPE_FILTER_TEMPLATE.indexOf(variable_name);
      buff.replace(index_name, index_name + variable_name.length(), getTypeFilterFormKey());
      String variable_value = "{variablevalue}";
      int index_value = buff.toString().indexOf(variable_value);
      if (m_typeFilterString != null) {
         buff.replace(index_value, index_value + variable_value.length(), m_typeFilterString);
      } else {
         buff.replace(index_value, index_value + variable_value.length(), "");
      }
      return buff.toString();
   }
   
   /** 
    * Called directly by the parent tag to support inclusion within parent/child
    * associations.
    */ 
   public String buildMarkup()
   throws JspException
   {
       // Load resources
       register();
       init();
      
       // Generate default markup regardless of body/envelope mode
       return ENVELOPE_START + buildDefaultBody() + ENVELOPE_END;
   }
   
   /** 
    * Generates the default body markup for the tag. Uses a {@link ITagColleague} 
    * loaded at runtime. The classes used are defined within the plugin properties 
    * bundle using the <code>&lt;tagname&gt;.classname</code> key.
    */ 
   private String buildDefaultBody()
   throws JspException
   {
      // The markup to send
      StringBuffer result = new StringBuffer();
      
      // Retrieve an appropriate ITagColleague
      ITagColleague childTag = getChildTag();
      
      // Iterate through all relevant types
      for(m_typeIndex = 0; m_typeIndex < m_types.length; ) {
         // Assign the type variable
         m_type = m_types[m_typeIndex];
         // Generate the markup for the type and add to the list
         result.append(childTag.buildMarkup());
         // Move onto next type
         m_typeIndex++;
      }

      return result.toString();
   }
   
   /** 
    * Retrieves the appropriate <code>ITagColleague</code> implementation
    * loaded at runtime. The classes used are defined within the plugin properties 
    * bundle using the <code>&lt;tagname&gt;.classname</code> key.
    */ 
   private ITagColleague getChildTag() throws JspException { 
      String s = getString(getChildTagName() + ".classname");
      ITagColleague childTag = null;
      // Dynamically load the classname
      try {     
         Class clazz = Class.forName(s);
         childTag = (ITagColleague) clazz.newInstance();
      } catch(Exception exception) {
         throw MaeUtils.createJspTagException(pageContext, "classNotFound");
      } 
      // Initialise with current page context feedback
      ((Tag)childTag).setParent(this);
      ((Tag)childTag).setPageContext(pageContext);
      return childTag;
   }

  /**
   * Process the submission of a parent child relationship. The child items are
   * filtered based on the requested types.
   */
   public boolean processSubmission(HttpServletRequest theRequest)
   throws
      JspException
   {
      // Reset the relevant properties using the available tags arguments
      // Obtain the types we are requested to support for this relationship
      m_typeFilterString = theRequest.getParameter(getTypeFilterFormKey());
      if((m_typeFilterString != null) && (m_typeFilterString.trim().length() == 0)) {
         m_typeFilterString = null;
      }
      
      init();

      // Do the main processing
      return doProcessSubmission(theRequest);   
   }
   
   /**
    * Synchronises the associated child object of the current rollout item
    * with the set of ids obtained from the submission.
    */
   private boolean doProcessSubmission(HttpServletRequest theRequest)
   throws JspException {
      try
      {
         // The api feedback
         Mediasurface ms = getMediasurface();
         SecurityContextHandle sch = getSecurityContextHandle();

         // Create a set of the target ids
         Set submittedIds = new HashSet();
         // For each of the types supplied
         for(int i=0; i<m_types.length; i++ ) {
            String[] ids = theRequest.getParameterValues(
               getFormKeyPrefix() + m_types[i].getKey());
            if(ids != null) {
               for(int j=0; j<ids.length; j++) {
                  submittedIds.add(ids[j].trim());
               }
            }
         }

         // Loop over the current children and remove
         // if not within the submission
         Set processedTypes = new HashSet();
         for(int i=0; i<m_types.length; i++) {
            if(!processedTypes.add(m_types[i])) {
               continue;
            }
            List items = this.getChildrenOfType(m_types[i]);
            for(int j=0; j<items.size(); j++) {
               // Need the key in string format to match those submitted
               IItem item = (IItem) items.get(j);
               String keyString = item.getKey().toString();
               if(!submittedIds.contains(keyString)) {
                  // Not found, so remove from relationship
                  removeChild(item);
               } else {
                  // Found, so remove from set to leave new items for plugging
                  submittedIds.remove(keyString);  
               }
            }
         }
         
         // Any new ids left are plugged into the rollout item
         Iterator i = submittedIds.iterator();
         while(i.hasNext()) {
            int id = Integer.parseInt((String) i.next());
            IItem item = ms.getItem(sch, new ItemKey(id));
            addChild(item);
         }
         
      } catch(Exception e) {
         throw MaeUtils.asJspTagException(pageContext, e, "chainedException_excMsg");
      }

      // Done
      return true;
   }
      
   /**
    * Calculates the set of types  
    * @param allowedTypes the types for the current site
    * @param requestedTypes the comma delimited string of the requested types
    * @return the filtered array of types to include
    */
   private IType[] calculateTypeList(IType[] allowedTypes, String requestedTypes)
   throws JspException, AuthorizationException, ResourceException
   {
      // Create a map of the allowed types for quick lookup
      Map allowed = new HashMap();
      for(int i=0; i<allowedTypes.length; i++) {
         allowed.put(allowedTypes[i].getName().toLowerCase(), allowedTypes[i]);
      }
      
      // List of results types
      List typeList = new ArrayList();
      
      // Loop over the requested types within the comma-delimited string
      StringTokenizer stringtokenizer = new StringTokenizer(requestedTypes, ",");
      while(stringtokenizer.hasMoreTokens()) {
         String nextToken = stringtokenizer.nextToken();
         String typeName = nextToken.trim().toLowerCase();
         // Get the type from the lookup
         IType type = (IType) allowed.get(typeName);
         if (type == null) {
            throw MaeUtils.createJspTagException(pageContext, getTagName() + ".invalidType_entry", nextToken);
         }
         typeList.add(type);
      }
      
      // Return
      IType[] result = new IType[typeList.size()];
      typeList.toArray(result);
      return result;
   }
}
