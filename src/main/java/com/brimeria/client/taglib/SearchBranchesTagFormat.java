/*
 * Renders the branch-search markup from a pattern with two placeholders, formKey and iteration.
 * formKey yields the object passed to the format unchanged, while iteration builds a second format
 * from the iterative pattern and runs it once per structure the tag supplies, appending each
 * result in array order. The inner format resolves name, id, selected and leveltab from each
 * structure, and asks the tag for the selected marker and the level indent. The tag is read when
 * the iteration placeholder is resolved, so its structures must be ready by then.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.IStructure;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

public class SearchBranchesTagFormat extends MsFormat {

	/**
	 * Tag that supplies the structures, the selected marker and the level indent during iteration.
	 */
	private SearchBranchesTag m_tag;
	/**
	 * Pattern applied to each single structure; the outer pattern goes to the superclass.
	 */
	private String m_iterativePattern;
	
	public SearchBranchesTagFormat(String thePattern, String theIterativePattern, SearchBranchesTag theTag) {
		super(thePattern);
		m_iterativePattern = theIterativePattern;
		m_tag = theTag;
	}
	

/*---------------------------------------------------------------------------*
 * IGetObjectProperty stuff
 *---------------------------------------------------------------------------*/	
	
	public IGetObjectProperty[] getPlaceHolderDefinition() {

		// -----------------------------------------------------------------
		//  formKey
		// -----------------------------------------------------------------
		IGetObjectProperty formKey = new IGetObjectProperty() {
			public String getName() { return "formKey"; }
			public Object get(Object obj) throws ResourceException, AuthorizationException {
				// Echoes back the formatted object, so formKey renders whatever value the caller
				// passed to format.
				return obj;
			} // end get
		};
	
		// -----------------------------------------------------------------
		//  iteration
		// -----------------------------------------------------------------

		IGetObjectProperty getIteration = new IGetObjectProperty() {
			public String getName() { return "iteration"; }
			public Object get(Object obj) throws ResourceException, AuthorizationException,
				JspException 
			{
				// The formatted object is ignored here; the whole iteration is built from the
				// tag's structures.
				return doIteration();
			}
		};
		
		return new IGetObjectProperty[] { formKey, getIteration };
	} // end getPlaceHolderDefinition
	
	
	
	/*---------------------------------------------------------------------------*
	 * Inside out stuff
	 *---------------------------------------------------------------------------*/
    
    private String doIteration() throws JspException {
        
        // A fresh anonymous format on every call, whose placeholders each read one structure.
        MsFormat default_body_iteration_format = new MsFormat(m_iterativePattern) {
        
        	// Copies the outer tag reference into the anonymous class so the placeholder getters
        	// below can reach it.
        	final SearchBranchesTag tag = m_tag;

			//---------------------------------------
			// Instance Methods
			
	        public IGetObjectProperty[] getPlaceHolderDefinition() {
	    
	            // -----------------------------------------------------------------
	            //  name
	            // -----------------------------------------------------------------
	        	
	            IGetObjectProperty getName = new IGetObjectProperty() {
	                public String getName() { return "name"; }
	                public Object get(Object obj)
	                     throws ResourceException, AuthorizationException
	                {
	                    IStructure struct = (IStructure) obj;
	                    return struct.getName();
	                }
	            };
	            
	            // -----------------------------------------------------------------
	            //  id
	            // -----------------------------------------------------------------
	        	
	            IGetObjectProperty getId = new IGetObjectProperty() {
	                public String getName() { return "id"; }
	                public Object get(Object obj)
	                     throws ResourceException, AuthorizationException
	                {
	                    IStructure struct = (IStructure) obj;
	                    IItem item = struct.getItem();
	                    
	                    // A structure without an item renders an empty id; otherwise the item
	                    // key's key field is turned into text by concatenation, so a key of 42
	                    // gives "42".
	                    return item == null ?
	                            "" :
	                            "" + item.getKey().key;
	                }
	            };
	            
	            // -----------------------------------------------------------------
	            //  selected
	            // -----------------------------------------------------------------        	
	            
	            IGetObjectProperty getSelected = new IGetObjectProperty() {
            	    
            	    public String getName() { return "selected";}
            	    public Object get(Object obj)
                	throws ResourceException, AuthorizationException 
                	{
                    	IStructure struct = (IStructure) obj;
                    	IItem item = struct.getItem();
                    	// A structure without an item is never marked selected; with an item, the
                    	// tag decides from its key which string to emit.
                    	return item == null ? "" : tag.getSelectedString(item.getKey());
                	}
            	};

	            // -----------------------------------------------------------------
	            //  leveltab
	            // -----------------------------------------------------------------        	
	            
	            IGetObjectProperty getLeveltab = new IGetObjectProperty() {
            	    
            	    public String getName() { return "leveltab";}
            	    public Object get(Object obj)
                	throws ResourceException, AuthorizationException 
                	{
                    	IStructure struct = (IStructure) obj;
                    	return tag.getLevelTab(struct);
                	}
            	};
            	            	            	            
        	
	        	return new IGetObjectProperty[] { getName, getId, getSelected, getLeveltab };
	        }
			
        }; // end of anonymous class
    
        StringBuffer buff = new StringBuffer();
        // Each structure is formatted into the same buffer, so the result is the concatenation in
        // array order, and an empty array gives an empty string.
        IStructure[] branches = m_tag.getStructures();
        for (int i = 0; i < branches.length; i++) {
            default_body_iteration_format.format(branches[i], buff);
        }
        return buff.toString();        
    }
}
