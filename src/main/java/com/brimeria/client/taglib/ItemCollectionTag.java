/*
 * Renders and processes an item's collection field as a JSP body tag. It either generates option
 * markup or loops the tag body over the user's collections that belong to the current site,
 * exposing each one as page-scope variables. buildMarkup takes the item, session and verb from the
 * mediator. buildField then resolves the item's collection key, and buildCollectionList formats
 * the options, wrapped in start and end envelopes where required. In the looping path, doInitBody
 * fills m_Collections and m_ItemCollection, doAfterBody steps `track` through them, and doEndTag
 * closes the envelope and calls clearDown to reset the shared fields. processSubmission turns the
 * posted "collection" parameter into a key of the item's site and records failures in the session
 * map "ItemDataValidationFailures".
 */
package com.brimeria.client.taglib;

import com.brimeria.client.ICollection;
import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.IUser;
import com.brimeria.datatypes.CollectionKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The ItemCollectionTag retrieves the current value for the collection field. 
 */
public class ItemCollectionTag extends ItemMetadataFieldTag
{
    /**
     * Envelope name set from the page; only the value "default", in any case, turns envelope
     * output on. clearDown resets it to null.
     */
    private String m_Envelope;
    
    private final String SELECTED = "selected";
    
    /**
     * Number of body passes finished in doAfterBody. It is compared with m_Iterations to decide
     * whether to repeat the body, and clearDown resets it to 0.
     */
    int track=0;
    /**
     * Site resolved by assignSite. It filters the user's collections and supplies the default
     * collection.
     */
    ISite m_Site = null;
    /**
     * Count of the site's collections found by doInitBody, or 0 when none were collected.
     */
    private int m_Iterations = 0;
    
    private final String TAG = "itemCollection";
    
    /**
     * Message key used for envelopes in search mode; other verbs use TAG.
     */
    private final String SEARCH_COLLECTIONS = "itemCollection.search";
    /**
     * Message key of the template used for each option in buildCollectionList.
     */
    private final String OPTION_FIELD_ENTRY = "itemCollection.body.optionpart";
    private final String SELECTED_COLLECTION = "selected";
    /**
     * Markup from Defaults for this tag's "selected" part. It is given to the option or page
     * variable whose collection matches the item's (or the site default).
     */
    private String m_selected = Defaults.getPart(TAG, SELECTED_COLLECTION);
    
    /**
     * The user's collections on the current site, filled by doInitBody and walked by doAfterBody.
     */
    private ICollection[] m_Collections = null;
    /**
     * The item's own collection, or null in search mode or when the item has none yet.
     */
    private ICollection m_ItemCollection = null;
    /**
     * returns the name of the message key used for the 'envelope' 
     * of this tag
     * 
     * @return String
     */
    public String getEnvelope()
    {
        return m_Envelope;    
    }
    /**
     * sets the name of the message key used for the 'envelope' 
     * of this tag
     * 
     * @param theName - String
     */
    public void setEnvelope(String theName)
    {
        m_Envelope = theName;
    } 

    /**
     * returns true if the current body field is set to "default".
     * Case is ignored, so "DeFAULt" will return true.
     * 
     * @return boolean
     */
    private boolean isBodyDefault()
    {
        // Returns false when m_Body is null; otherwise compares getBody() with "default", ignoring
        // case.
        boolean default_body = false;
        if (m_Body == null)
        {
            default_body = false;
        }
        else if (getBody().equalsIgnoreCase("default"))
        {
            default_body = true;
        }
        return default_body;
    }
    
    /**
     * returns true if the current envelope field is set to "default".
     * If condition is not true, false will be returned.
     * Case is ignored, so "DeFAULt" will return true.
     * 
     * @return boolean
     */
    private boolean useEnvelope()
    {
        boolean default_body = false;
        // A missing envelope means no envelope output.
        if (m_Envelope == null)
        {
            return false;
        }
        else if (m_Envelope.equalsIgnoreCase("default"))
        {
            return true;
        }
        return false;
    }
    
    /**
     *  some strategies have no body implementations, so do 
     *  processing here.
     */
    public int doEndTag() throws JspException
    {
        StringBuffer result_html = new StringBuffer();
        ItemMetaFieldsFormat item_format = null;
        ItemMetadataWrapper meta_field = null;
        String collection_close = null;

        try
        {
            // Uses the same condition and key choice as doInitBody, so a closing envelope is
            // written only when the opening one was.
            if (useEnvelope() && !isBodyDefault())
            {
                if (m_Verb == ITagMediator.SEARCH)
                {
                    collection_close = getEndEnvelope(SEARCH_COLLECTIONS);
                }
                else
                {
                    collection_close = getEndEnvelope(TAG);
                }
                item_format = new ItemMetaFieldsFormat(collection_close, m_Verb);
                meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_COLLECTION, m_Item);
                item_format.format(meta_field, result_html);
                write(result_html.toString());
            }
            
            // Validation failures go back into the session so a later request can read them.
            if ((m_Session != null) && (m_ErrorCollection != null))
            {
                m_Session.setAttribute(
                        "ItemDataValidationFailures",
                        m_ErrorCollection);
            }
        }
        finally
        {
            // Runs in finally so per-use fields are reset even when formatting throws.
            clearDown();
        }

        return TagSupport.EVAL_PAGE;
    }

    public void doInitBody() throws JspException
    {
        StringBuffer result_html = new StringBuffer();
        ItemMetaFieldsFormat item_format = null;
        ItemMetadataWrapper meta_field = null;
        String collection_open = null;
        // Writes the opening envelope before any body output. Search mode uses the search key, and
        // other verbs use TAG.
        if (useEnvelope() && !isBodyDefault())
        {
            if (m_Verb == ITagMediator.SEARCH)
            {
                collection_open = getStartEnvelope(SEARCH_COLLECTIONS);
            }
            else
            {
                collection_open = getStartEnvelope(TAG);
            }
            item_format = new ItemMetaFieldsFormat(collection_open, m_Verb);
            meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_COLLECTION, m_Item);
            item_format.format(meta_field, result_html);
            write(result_html.toString());
        }
        
        //Collect the user's collections that belong to the current site
        assignSite();
        IUser user = null;
        ArrayList collection_list = null;
        ICollection default_collection = null;
        try
        {
            // Only collections whose site equals m_Site are kept. For example, if the user holds
            // four collections and two belong to this site, m_Collections gets those two.
            user =getMediasurface().getUser(getSecurityContextHandle());
            ICollection[] collections = user.getAllCollections();
            
            collection_list = new ArrayList();
            for (int i=0;i<collections.length;i++)
            {
                if (m_Site.equals(collections[i].getSite()))
                {
                    collection_list.add(collections[i]);
                }
            }
            
            // Passing a sized array gives a typed ICollection[] instead of Object[].
            m_Collections = (ICollection[]) collection_list.toArray(new ICollection[collection_list.size()]);
            
            // Only display mode needs the site's default collection, as a fallback when the item
            // has none.
            if (m_Verb == ITagMediator.DISPLAY)
            {
                default_collection = m_Site.getDefaultCollection();
            }
            
            // The item's current collection is read for edit, display and add. In search mode
            // m_ItemCollection stays null, so nothing is marked selected.
            if ((m_Verb == ITagMediator.EDIT) || (m_Verb == ITagMediator.DISPLAY) ||
                    (m_Verb == ITagMediator.ADD))
            {
                m_ItemCollection = m_Item.getCollection();
            }
        }
        catch (AuthorizationException ex)
        {
            throw MaeUtils.asJspTagException(pageContext, ex, "authorizationException_excMsg");
        }
        catch (ResourceException ex1)
        {
            throw MaeUtils.asJspTagException(pageContext, ex1, "resourceException_excMsg");            
        }
        catch (IllegalStateException ex2)
        {
            // An IllegalStateException in this block is treated as the item having no collection,
            // so selection falls back to the site default.
            m_ItemCollection = null;
        }
        // m_Collections stays null only if an exception stopped the block before it was assigned;
        // that counts as zero passes.
        if (m_Collections == null)
        {
            m_Iterations = 0;
        }
        else
        {
            m_Iterations = m_Collections.length;
        }
        
        // Page variables are set only for a page-supplied body; the default body is built by
        // buildField instead.
        if (!m_DefaultBody)
        {
            if (m_Iterations > 0)
            {
                ICollection collection = null;
                // Display shows a single collection: the item's own, or the site default. Other
                // verbs start with the first site collection, and doAfterBody supplies the rest.
                if (m_Verb == ITagMediator.DISPLAY)
                {
                    collection = (m_ItemCollection != null) ? m_ItemCollection : default_collection;
                }
                else
                {
                    collection = m_Collections[0];
                }
                setValuesOnPageContext(collection);
            }
        }
    }
    /**
     * validate. If more objects exist, we must repeat the 
     * body again.
     * <p>
     * push out the body content to the enclosing writer, and    
     * clear out the body content. Move to the next member    
     * element, push its values into the page scope variables, and repeat the    
     * body.    
     */
    public int doAfterBody() throws JspException
    {
        // Each call counts one finished pass. With m_Iterations = 3 in edit mode, call 1 sets
        // collection [1] and repeats, call 2 sets [2] and repeats, and call 3 sees track == 3 and
        // stops.
        BodyContent body = getBodyContent();
        JspWriter out = body.getEnclosingWriter();
        ICollection collection = null;
        track++;
        // Beyond the count, non-display verbs stop without writing. Display falls through and
        // still writes its single pass.
        if (track > m_Iterations)
        {
            if (m_Verb != ITagMediator.DISPLAY)
            {
                return TagSupport.SKIP_BODY;
            }
        }
        // The body output of this pass is copied to the enclosing writer before deciding whether
        // to repeat.
        if (bodyContent != null)
        {
            try
            {
                out.write(body.getString());
            }
            catch (IOException ex)
            {
                throw MaeUtils.asJspTagException(pageContext, ex, "ioException_excMsg");
            }
        }
        // Display mode always ends after one pass, whatever the collection count.
        if ((track==m_Iterations)||(m_Verb==ITagMediator.DISPLAY))
        {
            return TagSupport.SKIP_BODY;
        }
        else
        {
            collection = m_Collections[track];
            setValuesOnPageContext(collection);
            if (body != null)
            {
                // Clearing keeps the next pass from rewriting this pass's output, because
                // getString is written out on every pass.
                body.clearBody();
            }
            return TagSupport.EVAL_BODY_AGAIN;
        }
    }
    /**
     * this method is only called when we are not generating 
     * the body parts ourselves. We must prepare the page    
     * scope variables for the user to output as they please.    
     */
    void setValuesOnPageContext(ICollection theCollection) throws JspException
    {
       
        // Sets four page variables for the body: "name", "formValue" (the collection key as text),
        // "selected" and "error".
        String value = "";
        
        String error_message="";
        String name = null;        
        String selected_value = "";
        int key=0;
        
        try
        {
            name = theCollection.getName();
            key = theCollection.getKey().getIntKey();
        }
        catch (AuthorizationException e1)
        {
            throw MaeUtils.asJspTagException(pageContext, e1, "authorizationException_excMsg");
        } catch (ResourceException e1)
        {
            throw MaeUtils.asJspTagException(pageContext, e1, "resourceException_excMsg");
        }
        
        
        // A collection is selected when its key equals the item's collection key. When the item
        // has none, it is selected if its key equals the site default's key. In search mode
        // "selected" stays "".
        if (m_Verb == ITagMediator.EDIT || (m_Verb==ITagMediator.DISPLAY) ||
                m_Verb == ITagMediator.ADD)
        {
                try
                {
                    if (m_ItemCollection != null)
                    {
                        if (key == m_ItemCollection.getKey().getIntKey())
                        {
                            selected_value = m_selected;
                    
                        }
                    }
                    else
                    {
                        ICollection defCollection =(m_Item.getSite().getDefaultCollection());
                        if(key == defCollection.getKey().getIntKey())
                        {
                            selected_value = m_selected;
                        }
                        
                    }
                }
                catch (AuthorizationException e1)
                {
                    throw MaeUtils.asJspTagException(pageContext, e1, "authorizationException_excMsg");
                }
                catch (ResourceException e1)
                {
                    throw MaeUtils.asJspTagException(pageContext, e1, "resourceException_excMsg");
                }

        }                
        // For example, key 42 gives formValue "42".
        value = String.valueOf(key);
        // A null message from getErrorMessage becomes "", so the page never sees null.
        error_message = getErrorMessage("collection");
        if (error_message == null)
        {
            error_message = "";
        }
        
                
        pageContext.setAttribute("error",  error_message);        
        pageContext.setAttribute("selected",  selected_value);
        pageContext.setAttribute("formValue", value);
        pageContext.setAttribute("name", name);
    
        
        
    }

    /**
     * @see com.brimeria.client.taglib.ItemMetadataFieldTag#setValues(com.brimeria.client.taglib.ItemMetadataWrapper)
     */
    void setValues(ItemMetadataWrapper theMeta) throws JspException
    {
           	
    }
    
    public StringBuffer buildField() throws JspException
    {
        // Option markup goes into result_html, and the closing envelope is built separately in
        // end_result_html, so the options can sit between the two envelopes.
        StringBuffer result_html = new StringBuffer();
        StringBuffer end_result_html = new StringBuffer();
       
        String body_html = null;
        String collection_open = null;
        String collection_close = null;
        
        ItemMetaFieldsFormat item_format = null;
        String error_message="";
        // A key of -1 means the item's collection is unknown; buildCollectionList replaces it with
        // the site default's key.
        int key = -1;
        ItemMetadataWrapper meta_field = null;
        
        // buildCollectionList filters by m_Site, so the site must be assigned first.
        assignSite();
        
        error_message = getErrorMessage("collection");
        meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_COLLECTION, m_Item);
        
        if (m_Verb == ITagMediator.EDIT || (m_Verb==ITagMediator.DISPLAY) ||
                m_Verb == ITagMediator.ADD)
        {
                try
                {
                    // Edit, display and add read the item's current collection key; search keeps
                    // -1.
                    key = m_Item.getCollection().getKey().getIntKey();
                }
                catch (AuthorizationException e2)
                {
                    throw MaeUtils.asJspTagException(pageContext, e2, "authorizationException_excMsg");                }
                catch (ResourceException e2)
                {
                    throw MaeUtils.asJspTagException(pageContext, e2, "resourceException_excMsg");
                }
                catch (IllegalStateException e2)
                {
                    //The item has not been instantiated yet, so the
                    //default collection of the site is used instead
                    key = -1;
                }
        }        
        
        body_html = buildCollectionList(key);  
        
        // Bare options are returned inside a JSP when the envelope is not "default". For example,
        // m_notInJsp false and envelope null give just the options. Otherwise the opening and
        // closing envelopes are both formatted with the same wrapper and error status, and the
        // options go between them.
        if (!m_notInJsp && !useEnvelope())
        {
            result_html.append(body_html);
        }
        else
        {   
            if (m_Verb == ITagMediator.SEARCH)
            {
                collection_open = getStartEnvelope(SEARCH_COLLECTIONS);
                collection_close = getEndEnvelope(SEARCH_COLLECTIONS);
            }
            else
            {
                collection_open = getStartEnvelope(TAG);
                collection_close = getEndEnvelope(TAG);
            }  
            item_format = new ItemMetaFieldsFormat(collection_open, m_Verb);
            item_format.setErrorStatus(error_message);
            
            item_format.format(meta_field, result_html);
            item_format = new ItemMetaFieldsFormat(collection_close, m_Verb);
            item_format.setErrorStatus(error_message);
            item_format.format(meta_field, end_result_html);           
            result_html.append(body_html);  
            result_html.append(end_result_html.toString());         
        }
        return result_html;    	
    }

    /**
     * @see com.brimeria.client.taglib.ItemMetadataFieldTag#buildMarkup()
     */
    public String buildMarkup() throws JspException
    {
        IItemTagMediator mediator = null;
        HttpSession session = null;
        String default_body=null;
        
        // A mediator is required, because the item, verb and session all come from it.
        if (m_ITagMediator==null)
        {
            throw MaeUtils.createJspTagException(pageContext, 
                "tagMediatorNotFound");
        }
        
       if (m_ITagMediator instanceof IItemTagMediator)
       {
           mediator = (IItemTagMediator)m_ITagMediator;
           m_Item = mediator.getItem();
           session = mediator.getSession();
       }        
       m_ITagMediator.registerTag(this);       
       // m_Verb must be set before buildField, because the envelope and selection choices depend
       // on it.
       m_Verb = m_ITagMediator.getVerbId();
       
       // For edit, add and display, earlier failures are loaded from the session so
       // getErrorMessage can show them. An item is required, and display mode turns display-only
       // on.
       if ((m_ITagMediator.getVerbId()==ITagMediator.EDIT)||
             (m_ITagMediator.getVerbId()==ITagMediator.ADD)||
             (m_ITagMediator.getVerbId()==ITagMediator.DISPLAY))
        {
            m_ErrorCollection = (HashMap)session.getAttribute("ItemDataValidationFailures");
            if (m_Item == null)
            {
                throw MaeUtils.createJspTagException(pageContext, 
                        "itemNotFoundInParent");
            }   
            if (m_Verb==ITagMediator.DISPLAY)
            {
                setDisplayOnly(true);
            }
            else
            {
                setDisplayOnly(false);
            }
        }
        
        // For edit and add, the failure map is written back to the session after the markup is
        // built.
        default_body=buildField().toString();
        if ((m_ITagMediator.getVerbId()==ITagMediator.EDIT)||
                (m_ITagMediator.getVerbId()==ITagMediator.ADD))
        {
            session.setAttribute("ItemDataValidationFailures", 
                    m_ErrorCollection);
        }
        return default_body;
        
    }

    /**
     *  Builds the option markup for the collections available to the user.
     */
    public String buildCollectionList(int theKey) throws JspException
    {
        // Formats one option per site collection using the OPTION_FIELD_ENTRY template. Returns ""
        // when the user holds no collections, and an empty result when none belong to the site.
        String option_temp = null;
        StringBuffer result = new StringBuffer();
        
        int cnt = 0;
        int key=0;
               
        ItemMetaOptionFormat option_format = null;
        
        String selected_value = "";
        
        ICollection[] collections = null;

       
        try
        {
            IUser user =getMediasurface().getUser(getSecurityContextHandle());
            // Every collection the user holds is fetched here; the loop below keeps only those of
            // the current site, as in doInitBody.
            collections = user.getAllCollections();
            // For example, with theKey -1 and a site default collection with key 3, key 3 is
            // marked selected.
            if(theKey == -1)    //No collection known for the item, use the site default
            {
               theKey = m_Site.getDefaultCollection().getKey().getIntKey();
            }
            
        }
        catch (AuthorizationException ex)
        {
            throw MaeUtils.asJspTagException(pageContext, ex, "authorizationException_excMsg");
        }
        catch (ResourceException ex1)
        {
            throw MaeUtils.asJspTagException(pageContext, ex1, "resourceException_excMsg");
        }
        
        if ((collections != null) && (collections.length > 0))
        {
            option_temp = getDefaultBody(OPTION_FIELD_ENTRY);
            // One format object is reused for every option, so its selected value is set before
            // each format call.
            option_format = new ItemMetaOptionFormat(option_temp);

            for (cnt = 0; cnt < collections.length; cnt++)
            {
                try
                {
                    if (!m_Site.equals(collections[cnt].getSite()))
                    {
                        continue;
                    }
                    key = collections[cnt].getKey().getIntKey();
                }
                catch (AuthorizationException ex)
                {
                    throw MaeUtils.asJspTagException(pageContext, ex, "authorizationException_excMsg");
                }
                catch (ResourceException ex1)
                {
                    throw MaeUtils.asJspTagException(pageContext, ex1, "resourceException_excMsg");
                }
                // Reset on each pass so an earlier match does not carry over to later options.
                selected_value = "";
                
                if ((m_Verb == ITagMediator.EDIT) || (m_Verb==ITagMediator.DISPLAY) ||
                        m_Verb == ITagMediator.ADD)
                {
                    if (key == theKey)
                    {
                        selected_value = m_selected;
                    }                    
                }
                         
                option_format.setSelected(selected_value);
         
                //In display mode only the selected collection is shown
                if (m_Verb != ITagMediator.DISPLAY || key == theKey)
                {
                    option_format.format(collections[cnt], result);
                }
            }
            return result.toString();
        }
        return "";
    }
 
    /**
     * Display submits nothing and returns true at once. Otherwise an item is required, and the
     * parameter must parse as an int key of one of the item's site collections. A missing
     * parameter is an error only in add mode; in edit mode the collection is left unchanged.
     */
    public boolean processSubmission(HttpServletRequest request)
            throws JspException
    {
        IItem item = null;
        IItemTagMediator mediator = null;
        boolean success = true;
        final String COLLECTION = "collection";
        ItemDataValidationException error_obj = null;      
        int verb = m_ITagMediator.getVerbId();
        
        if (verb == ITagMediator.DISPLAY)
        {
            // there is nothing for us to process, so exit!
            return true;
        }
        
        if (m_ITagMediator instanceof IItemTagMediator)
        {
            mediator = (IItemTagMediator) m_ITagMediator;
            item = mediator.getItem();
        }

        if (item == null)
        {
            // it is null, which means somebody plugged us in
            // where we were not expected!
            throw MaeUtils.createJspTagException(pageContext, 
                    "itemNotFoundInParent");
        }

        // The locale is used only to build the message for a missing value.
        Locale locale = request.getLocale();
        HttpSession session = mediator.getSession();

        // Retrieve the collection of validation errors from session            
        m_ErrorCollection = (HashMap) session.getAttribute("ItemDataValidationFailures");
        
        String collection  = request.getParameter(COLLECTION);
        int collection_key = 0;

        if (collection != null)
        {
            try
            {
                // Non-numeric text such as "abc" ends in the NumberFormatException handler below.
                collection_key = Integer.parseInt(collection);
                CollectionKey key_object;
                try
                {
                    key_object = getCollectionKey(item,collection_key);
                    // A number that matches none of the site's collections returns null. The item
                    // is then left unchanged and success stays true.
                    if (key_object != null)
                    {
                    	item.setCollectionKey(key_object);
                    }
                }
                catch (Exception ex)
                {
                    // The raw submitted text is kept as the old value so the form can show it
                    // again beside the message.
                    error_obj = new ItemDataValidationException(COLLECTION, ex.getLocalizedMessage(), collection);
                    m_ErrorCollection.put(COLLECTION, error_obj);
                    
                    success = false;
                } 
            }
            catch (NumberFormatException ex)
            {
                error_obj = new ItemDataValidationException(COLLECTION, ex.getLocalizedMessage(), collection);
                m_ErrorCollection.put(COLLECTION, error_obj);
                success = false;        }  
        }
        else
        {
            if(verb == ITagMediator.ADD)
            {
                // Builds a localized "fieldValueNull" message for a required value missing in add
                // mode.
                m_ErrorMessage = Messages.getMessage("fieldValueNull", locale)
                        .format(new Object[]{"collection must not be null must be supplied"});
                error_obj = new ItemDataValidationException(COLLECTION, m_ErrorMessage, collection);
                m_ErrorCollection.put(COLLECTION, error_obj);
                success = false;                
            }
        }

        // place the validation collection into a session
        // whether valid or not, to be safe re-make
        session.setAttribute("ItemDataValidationFailures", 
                m_ErrorCollection);

        return success;
    }
    //Try to get reference to our collection
    CollectionKey getCollectionKey(IItem theItem, int theKey) throws JspException
    {
        // Walks the item's site collections in order and returns the first key whose int value
        // equals theKey, or null when none match.
        CollectionKey collection_key = null;
        try
        {
        	ICollection[] collections = theItem.getSite().getCollections();
        	for (int i=0; i<collections.length;i++)
        	{
        	    collection_key = collections[i].getKey();
                if (collection_key.getIntKey() == theKey)
                {
                    return collection_key;
                }
        	}
        }
        catch (AuthorizationException ex)
        {
            throw MaeUtils.asJspTagException(pageContext, ex, "authorizationException_excMsg");
        }
        catch (ResourceException ex1)
        {
            throw MaeUtils.asJspTagException(pageContext, ex1, "resourceException_excMsg");
        }
        collection_key = null;
        return collection_key;
    }    
    
    public void assignSite() throws JspException
    {
        // The item's site comes first. With no item, search mode takes the site from an
        // ISiteTagMediator, and any other mediator leaves m_Site unchanged.
        if (m_Item!=null)
        {
            try
            {
                m_Site = m_Item.getSite();
            }
            catch (AuthorizationException ex)
            {
                throw MaeUtils.asJspTagException(pageContext, ex, "authorizationException_excMsg");
            }
            catch (ResourceException ex1)
            {
                throw MaeUtils.asJspTagException(pageContext, ex1, "resourceException_excMsg");
            }
        }
        else if (m_Verb == ITagMediator.SEARCH)
        {
            if (m_ITagMediator instanceof ISiteTagMediator)
            {
                ISiteTagMediator mediator = (ISiteTagMediator)m_ITagMediator;
                m_Site = mediator.getISite();
            }
        }
        else if (m_Item==null)
        {
            throw MaeUtils.createJspTagException(pageContext, 
                "itemNotFoundInParent");
        }
    }
    
    public void clearDown()
    {
        // The parent state is reset first, then this tag's own fields, so a reused handler starts
        // with no site, collections, count or envelope.
        super.clearDown();
        m_Site = null;
        m_Iterations = 0;
        track = 0;
        m_Collections = null;
        m_ItemCollection = null;
        m_Envelope = null;    
    }    
}
