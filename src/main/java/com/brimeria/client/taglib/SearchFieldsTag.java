/*
 * A JSP tag, nested in an advanced search form tag, that lists searchable fields. On start it
 * registers with that parent, then init picks the fields: the item's search fields when the
 * mediator has an item, otherwise the distinct searchable fields of every type on the site,
 * optionally narrowed by a comma-separated preset list. With body set to "default" it writes
 * generated markup once, grouping fields that share a name; otherwise it evaluates the JSP body
 * once per field, exposing the field and its form key as page attributes. Optional envelope markup
 * wraps the output, and clearDown resets per-use state after each end tag.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.IType;
import com.brimeria.datatypes.FieldDefKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

public class SearchFieldsTag extends TagColleagueImpl {

	public static final String TAG_NAME = "searchFields";

	//---------------------------------------
	// Instance variables

	private String m_Id         = null;
	private String m_Body       = null;
	private String m_Envelope   = null;
	private String m_PresetFields = null;
	/**
	 * Fields chosen by init; doBody and doAfterBody walk it by m_Index.
	 */
	private        IFieldDef[]    m_Fields       = null;
	/**
	 * Filled only when body is "default"; one group per distinct field name.
	 */
	private        FieldGroup[]   m_FieldGroups  = null;
	/**
	 * Item from the mediator; null means the fields were collected from the whole site.
	 */
	private        IItem          m_TargetItem   = null;
	/**
	 * Position of the field currently exposed to the JSP body.
	 */
	private int          m_Index   = 0;
	/**
	 * Chooses full name or variable name for preset matching and for grouping.
	 */
	private boolean m_UseFullName = true;
	/**
	 * Stays true until doStartTag runs, which tells buildMarkup whether it must add the envelope
	 * itself.
	 */
	private boolean m_notInJSP = true;


	// escape character used when splitting the preset field list
	private static final char ESCAPE_CHAR = '#';
	
	//--------------------------
	// Instance methods
	
	/**
	 * Resets the per-use state. Attribute values are kept, since the container may reuse the
	 * instance without setting them again; they are reset in release.
	 */
	public void clearDown() {
		super.clearDown();
		m_Fields     = null;
		m_FieldGroups = null;
		m_TargetItem = null;
		m_Index = 0;
		m_notInJSP = true;
	}

	public void release() {
		super.release();
		m_Body       = null;
		m_Envelope   = null;
		m_Id         = null;
		m_PresetFields = null;
		m_UseFullName = true;
	}

	public void setId(String theId) {
		m_Id = theId;
	}

	public void setBody(String theBody) {
		m_Body = theBody;
	}

	public void setEnvelope(String theEnvelope) {
		m_Envelope = theEnvelope;
	}
	
	public void setFields(String theFields){
		m_PresetFields = theFields;
	}
	
	public void setUseFullFieldName(boolean b) {
		m_UseFullName = b;
	}

	//----------------------------------
	// Stuff for tag colleagues

	void register() throws JspTagException {
		// Finds the nearest enclosing AdvancedSearchFormTag; a missing one is reported with
		// parentTagNotFound naming both tags.
		AdvancedSearchFormTag parent_tag =
			(AdvancedSearchFormTag) findAncestorWithClass(this, AdvancedSearchFormTag.class);
			
		if (parent_tag == null) {
			Object args[] = new Object[] { TAG_NAME, "advancedSearchForm" };
			throw MaeUtils.createJspTagException(pageContext, "parentTagNotFound", args);
		}
		parent_tag.registerTag(this);
		setMediator(parent_tag);
	}

	
	//---------------------------------------
	// Tag methods
	
	public int doStartTag() throws JspException {
		// register comes first because it links this tag to the parent through setMediator, and
		// init then asks that mediator for the item or site.
		register();

		init();
		m_notInJSP = false;
			
		// The opening envelope is written before the empty-fields check, so a tag with no fields
		// still gets both halves, the closing one from doEndTag.
		if (isEnvelope())
			write(doEnvelopeStart());

		if (m_Fields.length == 0) {
			return SKIP_BODY;
		}

		// The default body replaces the JSP body: markup is written at once and the body is
		// skipped.
		if (isBody()) {
			write(buildMarkup());
			return SKIP_BODY;
		}

		// Exposes the first field before the body is evaluated for the first time.
		doBody();

		return BodyTag.EVAL_BODY_BUFFERED;
	}
	
	
	public int doEndTag() throws JspException {
		if (isEnvelope())
			write(doEnvelopeEnd());
			
		// Clearing here lets the container reuse the instance for its next occurrence with fresh
		// field state.
		clearDown();
		return Tag.EVAL_PAGE;
	}

	public int doAfterBody() throws JspException {
		// Flushes this pass's body output before moving on; with three fields the body runs for
		// indexes 0, 1 and 2 and stops once m_Index reaches 3.
		writeOutBodyContent();
		m_Index++;
		if (m_Index < m_Fields.length) {
			doBody();
			return IterationTag.EVAL_BODY_AGAIN;
		} 
		return IterationTag.SKIP_BODY;
	}	

	// --------------------------------------------
	// Abstract stuff

	public boolean processSubmission(HttpServletRequest req) {
		// NOP- for this class because the colleagues don't need do anything
		return true;
	}
	
	// --------------------------------------------
	// Inside out stuff

	public String buildMarkup() throws JspException {

		StringBuffer result = new StringBuffer();
		SearchFieldsTagFormat default_body_format = new SearchFieldsTagFormat(getDefaultBody("searchFields.body"),this);

		StringBuffer buff = new StringBuffer();
		
		// When called outside the tag's lifecycle the fields are not loaded yet, so init runs
		// here; on the site path m_TargetItem stays null, so init runs on every such call.
		if (m_TargetItem == null)
			init();
		
		if( (m_Fields == null) || (m_Fields.length == 0))
			return "";
			
		// The empty string is only a placeholder object; the iteration placeholder builds its
		// output from the field groups.
		default_body_format.format("", buff);

		// Inside the page the envelope comes from doStartTag and doEndTag, so it is added here
		// only when buildMarkup is used on its own.
		if(m_notInJSP){
			result.append(doEnvelopeStart());
			result.append(buff.toString());
			result.append(doEnvelopeEnd());
		} else
			result = buff;
		
		return result.toString();
	}


	//---------------------------------------
	// Helper methods
	private void doBody() throws JspException {
		// With an id the current field itself is published under that name, matching the IFieldDef
		// variable declared by SearchFieldsTEI.
		if (m_Id != null)
			pageContext.setAttribute(m_Id,m_Fields[m_Index],PageContext.PAGE_SCOPE);
		// The form key is "field-" followed by the field's key, so a key printing as 7 gives
		// "field-7".
		pageContext.setAttribute("formKey", "field-" + m_Fields[m_Index].getKey() , PageContext.PAGE_SCOPE);		
	}

	private void init() throws JspException {
		IFieldDef[] searchable_fields = null;	
		try {
			m_TargetItem = ((IItemTagMediator) m_ITagMediator).getItem();	
						
			if(m_TargetItem == null) {
				
				// No item: gather the searchable fields of every type on the site; the HashSet
				// drops duplicates but gives no defined order.
				ISite site = ((ISiteTagMediator) m_ITagMediator).getISite();
				 
				HashSet fields = new HashSet();
				IType[] types = site.getTypes();
				for(int x = 0; x < types.length; x++) {
					IFieldDef[] typefields = types[x].getFieldDefinitions();
					for(int y = 0; y < typefields.length; y++){
						if(typefields[y].isSearchable())
							fields.add(typefields[y]);
					}
				}
				searchable_fields = new IFieldDef[fields.size()];
				Iterator iterator = fields.iterator();
				for(int x = 0; x < searchable_fields.length; x++){
					searchable_fields[x] = (IFieldDef)iterator.next();
				}
			} 

			// Only when an item was found; the site path has already set searchable_fields, even
			// if it holds zero entries.
			if(searchable_fields == null)
				searchable_fields = m_TargetItem.getSearchFields();
		
			// An absent or empty preset list keeps every searchable field in its collected order.
			if ((m_PresetFields == null) || m_PresetFields.equals("")){
				m_Fields = searchable_fields;
			} else {
				Vector preset_fields = new Vector();
				// Each comma-separated token is "Type.field" or "field", with '#' escaping a
				// separator; for example "Book.Title, Author" yields type Book with field Title,
				// then field Author with no type.
				String[] tokens = MaeUtils.split(m_PresetFields, ',', ESCAPE_CHAR);
				for(int iter1 = 0; iter1 < tokens.length; iter1++) {
					
					String[] parts = MaeUtils.split(tokens[iter1], '.', ESCAPE_CHAR);
					String type_name = null;
					String field_name = null;
					// A token with more or fewer than two parts keeps only its first part as the
					// field name.
					if(parts.length == 2){
						type_name = MaeUtils.removeEscapeChar(parts[0], ESCAPE_CHAR).trim();
						field_name = MaeUtils.removeEscapeChar(parts[1], ESCAPE_CHAR).trim();
					} else {
						field_name = MaeUtils.removeEscapeChar(parts[0], ESCAPE_CHAR).trim();
					}
						
					for(int iter2 = 0; iter2 < searchable_fields.length; iter2++) {
						String match;
						if(m_UseFullName)
							match = searchable_fields[iter2].getFullName();
						else
							match = searchable_fields[iter2].getVariableName();
							
						// Without a type every searchable field of that name is added, so a name
						// shared by several types adds all of them; with a type only the first
						// match of that type is added and the search for that token stops.
						if(field_name.equals(match)){
							if(type_name == null) {
								preset_fields.add(searchable_fields[iter2]);
							} else {
								if(type_name.equals(searchable_fields[iter2].getType().getName())) {
									preset_fields.add(searchable_fields[iter2]);
									break;
								}
							}
						}
					}
				}

				// The preset order decides the final order; names that match nothing are dropped,
				// so m_Fields may end up empty.
				m_Fields = new IFieldDef[preset_fields.size()];
				preset_fields.copyInto(m_Fields);
			}
			
			// Groups are needed only for the default body, which formats one iteration per group.
			if(isBody()) {
				// setup field groups
				FieldGroupManager fgc = new FieldGroupManager();
				fgc.addFields(m_Fields);
				m_FieldGroups = fgc.getFieldGroups();
			}
			
		} catch (Exception ex) {
			// Any exception during lookup or matching is rethrown as a JspTagException under the
			// chained message key.
			throw MaeUtils.asJspTagException(pageContext, ex, "chainedException_excMsg");
		}
	}
	
	String doDefaultBody()  throws JspException {
		SearchFieldsTagFormat default_iter_format = new SearchFieldsTagFormat(getDefaultBody("searchFields.body.iteration"), this);
        
		StringBuffer buff = new StringBuffer();
		// Each group is formatted with the iteration pattern and appended, in the order the groups
		// were first seen.
		for (int i = 0; i < m_FieldGroups.length; i++) {
			default_iter_format.format(m_FieldGroups[i], buff);
		}
		return buff.toString();
	}
	
	String doEnvelopeStart() {
		return getStartEnvelope(TAG_NAME);
	}

	String doEnvelopeEnd() {
		return getEndEnvelope(TAG_NAME);
	}

	/**
	 * Only the literal value "default" enables the generated body; any other value, or none, uses
	 * the JSP body.
	 */
	private boolean isBody() {
		return "default".equals(m_Body);
	}

	private boolean isEnvelope() {
		return  "default".equals(m_Envelope);
	}
	
	//---------------------------------------
	// Inner Classes
	
	public class FieldGroup {
		private String m_FieldName = null;
		private Vector m_FieldKeys = null;
		private Vector m_DisplayNames = null;
		
		public FieldGroup(IFieldDef field)
			throws AuthorizationException, ResourceException
		{
			// The group's identity: the full name or the variable name, following the tag's
			// setting.
			m_FieldName = (m_UseFullName) ? 
				field.getFullName() :
				field.getVariableName();

			setField(field);
		}
		
		public String getDisplayName() {
			// In full-name mode the group name is the display name; otherwise the distinct full
			// names are joined, so two fields with variable name title and full names "Book Title"
			// and "Film Title" show "Book Title / Film Title".
			if(m_UseFullName) {
				return m_FieldName;
			} else {
				if((m_DisplayNames == null) || (m_DisplayNames.size() == 0))
					return "";
					
				StringBuffer buff = new StringBuffer();
				for(int i = 0; i < m_DisplayNames.size(); i++) {
					buff.append((String) m_DisplayNames.get(i));
					if(i < m_DisplayNames.size()-1)
						buff.append(" / ");
				}
				return buff.toString();
			}
		} 
				
		public void setField(IFieldDef theField)
			throws AuthorizationException, ResourceException
		{
			if(m_FieldKeys == null)
				m_FieldKeys = new Vector();
			
			FieldDefKey key = theField.getKey();	
			// Keys and display names are kept without repeats, in insertion order.
			if(m_FieldKeys.contains(key) == false)	
				m_FieldKeys.add(key);
			
			if(!m_UseFullName) {
				if(m_DisplayNames == null)
					m_DisplayNames = new Vector();
					
				String display_name = theField.getFullName();	
				if(m_DisplayNames.contains(display_name) == false)	
					m_DisplayNames.add(display_name);
			}
		}

		public String getFieldIdString() {
			if((m_FieldKeys == null) || (m_FieldKeys.size() == 0))
				return "";
				
			// Builds "fieldfullname-" or "fieldname-" followed by the group name, e.g.
			// "fieldname-title"; the keys only decide whether any string is produced.
			StringBuffer buff = new StringBuffer("field");
			if(m_UseFullName) 
				buff.append("full");
				
			buff.append("name-");
			buff.append(m_FieldName);
			return buff.toString();
		}
		
		public boolean equals(Object obj) {
			if((obj instanceof FieldGroup) == false)
				return false;
			
			FieldGroup fg = (FieldGroup) obj;		
			// Groups compare by name alone, and a group without a name never equals anything.
			if((m_FieldName == null) || (fg.m_FieldName == null))
				return false;
			
			return m_FieldName.equals(fg.m_FieldName);
		}
	}
	
	class FieldGroupManager {
		private Vector groups = new Vector();

		public FieldGroupManager() {
		}	
				
		public void addField(IFieldDef field)	
			throws AuthorizationException, ResourceException
		{
			// The new group serves as a probe: if an equal group already exists the field is
			// merged into it and the probe is discarded, otherwise the probe is appended as a new
			// group.
			FieldGroup fg = new FieldGroup(field);
			int index = groups.indexOf(fg);
			if(index != -1) { 
				fg = (FieldGroup) groups.get(index);
				fg.setField(field);
				groups.set(index, fg);	
			} else {
				groups.add(fg);
			} 
		}
		
		public void addFields(IFieldDef[] fields)	
			throws AuthorizationException, ResourceException
		{
			for(int i = 0; i < fields.length; i++) {
				addField(fields[i]);
			}
		}
		
		public FieldGroup[] getFieldGroups() {
			FieldGroup[] fg = new FieldGroup[groups.size()];
			// Copies into a new array, keeping first-seen order.
			groups.copyInto(fg);
			return fg;
		}	
	}
	
}// end class declaration
