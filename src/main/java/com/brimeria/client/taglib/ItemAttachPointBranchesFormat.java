/*
 * Defines the placeholders an MsFormat pattern may use when rendering one IPossibleAttachPoint row
 * for an ItemAttachPointBranchesTag. Each placeholder is an anonymous IGetObjectProperty whose get
 * receives the current attach point. Many return a named part of the tag's markup, passed back
 * through m_tag.formatPlaceholder, so any placeholders inside that part resolve against the same
 * object. The part chosen depends on the point's host, mandatory, selected and primary flags, or
 * on the tag's current error state. The other placeholders return raw values or an empty string.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

public class ItemAttachPointBranchesFormat extends MsFormat
{
    /**
     * The owning tag supplies the markup parts, error state and view markup that every placeholder
     * reads, so this format is only usable together with that tag.
     */
    private ItemAttachPointBranchesTag m_tag;
    
    public ItemAttachPointBranchesFormat( String thePattern, ItemAttachPointBranchesTag tag )
    {
        super( thePattern ); 
        m_tag = tag;
    }
    /* (non-Javadoc)
     * @see com.brimeria.client.taglib.MsFormat#getPlaceHolderDefinition()
     */
    public IGetObjectProperty[] getPlaceHolderDefinition()
    {
        IGetObjectProperty propApName = new IGetObjectProperty()
        {
            public String getName() { return "apname"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            { 
                // The cast assumes the formatter passes IPossibleAttachPoint objects; any other
                // type raises ClassCastException, and the same holds for every cast below.
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                return ap.getName();
            }
        };
        
        IGetObjectProperty propName = new IGetObjectProperty()
        {
            public String getName() { return "name"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            { 
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                // The chosen part is formatted again against the same point, so it may itself
                // contain placeholders such as apname or path.
                if ( ap.isHost() )
                    return m_tag.formatPlaceholder( m_tag.getPart( "name.host" ), obj);
                else
                    return m_tag.formatPlaceholder( m_tag.getPart( "name.branch" ), obj);
            }
        };

        IGetObjectProperty propPath = new IGetObjectProperty()
        {
            public String getName() { return "path"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            { 
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                // Host points give an empty string, so a host row renders nothing for this
                // placeholder.
                if ( !ap.isHost() )
                    return ap.getPath();
                else
                    return "";
            }
        };

        IGetObjectProperty propSelect = new IGetObjectProperty()
        {
            public String getName() { return "select"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            { 
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                // The host test comes first, so a host that is also mandatory still gets
                // "selected.invalid"; only non-host points can reach "selected.mandatory" or
                // "selected.valid".
                if ( ap.isHost() )
                    return m_tag.formatPlaceholder( m_tag.getPart( "selected.invalid" ), obj);
                else if ( ap.isMandatory() )
                    return m_tag.formatPlaceholder( m_tag.getPart( "selected.mandatory" ), obj);
                else                
                    return m_tag.formatPlaceholder( m_tag.getPart( "selected.valid" ), obj);
            }
        };

        IGetObjectProperty propSelectKey = new IGetObjectProperty()
        {
            public String getName() { return "selectKey"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            { 
                // The same key string "apBranches" is returned for every point; only selectValue
                // differs from row to row.
                return "apBranches";
            }
        };

        IGetObjectProperty propSelectValue = new IGetObjectProperty()
        {
            public String getName() { return "selectValue"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            { 
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                return ap.getSelectValue();
            }
        };

        IGetObjectProperty propItemAttachPointViews = new IGetObjectProperty()
        {
            public String getName() { return "itemAttachPointViews"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            { 
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                // The tag builds view markup only for non-host points, and it rebuilds it on each
                // use of this placeholder because nothing is cached here.
                if ( !ap.isHost() )
                    return m_tag.buildMarkupForViews();
                else
                    return "";
            }
        };


        IGetObjectProperty propSelectedSelect = new IGetObjectProperty()
        {
            public String getName() { return "selectedSelect"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            { 
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                // Both selectedSelect and selectedPrimary use the shared "selected" part, so a
                // point that is both selected and primary gets that markup in two places.
                if ( ap.isSelected() )
                    return m_tag.formatPlaceholder( m_tag.getPart( "selected" ), obj);
                else
                    return "";
            }
        };

        IGetObjectProperty propPrimary = new IGetObjectProperty()
        {
            public String getName() { return "primary"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            { 
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                // Unlike selectedPrimary, this placeholder always produces a part, either
                // "primary.valid" or "primary.invalid", whatever the point's current primary
                // state.
                if ( ap.canBePrimary() )
                    return m_tag.formatPlaceholder( m_tag.getPart( "primary.valid" ), obj);
                else
                    return m_tag.formatPlaceholder( m_tag.getPart( "primary.invalid" ), obj);
            }
        };
        
        IGetObjectProperty propPrimaryKey = new IGetObjectProperty()
        {
            public String getName() { return "primaryKey"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            { 
                // Like selectKey, this is a constant key, "apPrimary", paired with each point's
                // own primaryValue.
                return "apPrimary";
            }
        };

        IGetObjectProperty propPrimaryValue = new IGetObjectProperty()
        {
            public String getName() { return "primaryValue"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            { 
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                return ap.getPrimaryValue();
            }
        };
        
        IGetObjectProperty propSelectedPrimary = new IGetObjectProperty()
        {
            public String getName() { return "selectedPrimary"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            { 
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                if ( ap.isPrimary() )
                    return m_tag.formatPlaceholder( m_tag.getPart( "selected" ), obj);
                else
                    return "";
            }
        };
        
        IGetObjectProperty propPadding = new IGetObjectProperty()
        {
            public String getName() { return "padding"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            {
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                // Example with "padding.spaces" not "true" (case-insensitive) and "padding.string"
                // "-": level 3 gives "---". With "padding.spaces" "true", level 2 gives four
                // "&nbsp;" followed by one "padding.string". A level of 0 or below gives no
                // repeats.
                int level = ap.getLevel();
                StringBuffer buf = new StringBuffer();
                String padding;
                // padSpaces records that the space branch was taken, so a single "padding.string"
                // is appended after the indent.
                boolean padSpaces = false;
                if ("true".equalsIgnoreCase(m_tag.getPart( "padding.spaces" )))
                {
                    // In this branch each level adds two non-breaking spaces instead of the
                    // configured string.
                    padding = "&nbsp;&nbsp;";
                    padSpaces = true;
                }
                else  
                    padding = m_tag.getPart( "padding.string" );

                for (int i=0; i<level; i++)
                    buf.append( padding );
                return buf+(padSpaces ? m_tag.getPart( "padding.string" ):"");
            }
        };

        IGetObjectProperty propViewKey = new IGetObjectProperty()
        {
            public String getName() { return "viewKey"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            {
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                return ap.getViewFormKey();
            }
        };

        IGetObjectProperty propGlobalErrorMessage = new IGetObjectProperty()
        {
            public String getName() { return "globalErrorMessage"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            { 
                // A null global message becomes an empty string, so the pattern never shows a
                // missing value.
                String mesg = m_tag.getGlobalErrorMessage();
                if ( mesg != null )
                    return mesg;
                else return "";
            }
        };
        
        IGetObjectProperty propGlobalErr = new IGetObjectProperty()
        {
            public String getName() { return "globalErr"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            {
                // The "globalError" part is emitted under the same null test that
                // globalErrorMessage uses, so a message placeholder inside that part always has
                // text to show.
                if (m_tag.getGlobalErrorMessage() != null)
                    return m_tag.formatPlaceholder( m_tag.getPart( "globalError" ), obj);
                else return "";
            }
        };
        
        IGetObjectProperty propErrMarker = new IGetObjectProperty()
        {
            public String getName() { return "errMarker"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            {
                // The error test asks the tag about the row it is currently formatting; obj is
                // used only to format the "errorMarker" part.
                if (m_tag.currentHasErrors())
                    return m_tag.formatPlaceholder( m_tag.getPart( "errorMarker" ), obj );
                else return "";
            }
        };

        IGetObjectProperty propErr = new IGetObjectProperty()
        {
            public String getName() { return "err"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            {
                // Uses the same current-row test as errMarker, but emits the "error" part instead.
                if (m_tag.currentHasErrors())
                    return m_tag.formatPlaceholder( m_tag.getPart( "error" ), obj );
                else return "";
            }
        };
        
        IGetObjectProperty propErrorMessage = new IGetObjectProperty()
        {
            public String getName() { return "errorMessage"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException
            {
                // Reads the tag's current-row message, not anything from obj; a null message gives
                // an empty string.
                String mesg = m_tag.getCurrentErrorMessage();
                if ( mesg != null )
                    return mesg;
                else return "";
            }
        };
        
        IGetObjectProperty propIsPrimary = new IGetObjectProperty()
        {
            public String getName() { return "isPrimary"; }
            public Object get( Object obj) throws ResourceException,AuthorizationException, JspException
            {
                IPossibleAttachPoint ap = (IPossibleAttachPoint)obj;
                // Only primary points show "primary.display"; the others contribute nothing.
                if ( ap.isPrimary() )
                    return m_tag.formatPlaceholder( m_tag.getPart( "primary.display" ), obj );
                else return "";
            }
        };

        // Every name here must match a placeholder in the pattern or its parts.
        IGetObjectProperty[] m_Gets = {     propApName,
                                            propName,
                                            propPath,
                                            propSelect,
                                            propSelectKey,
                                            propSelectValue,
                                            propItemAttachPointViews,
                                            propSelectedSelect,
                                            propPrimary,
                                            propPrimaryKey,
                                            propPrimaryValue,
                                            propSelectedPrimary,
                                            propPadding,
                                            propViewKey,
                                            propGlobalErr,
                                            propGlobalErrorMessage,
                                            propErr,
                                            propErrMarker,
                                            propErrorMessage,
                                            propIsPrimary
                                      };
        // A fresh array of fresh property objects is built on every call to this method.
        return m_Gets;
    }
}
