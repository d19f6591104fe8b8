/*
 * Shows and processes an item's comment field. buildField formats the "itemMetadata.body.comment"
 * default body with a wrapper filled by setValues. With a page-supplied body, doInitBody fills the
 * same kind of wrapper and exposes it through setValuesOnPageContext. processSubmission copies the
 * posted "comment" parameter onto the item and keeps failures in the session's
 * "ItemDataValidationFailures" map.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

/**
 * The ItemCommentTag retrieves the current value for the comment
 * field. 
 */
public class ItemCommentTag extends ItemMetadataFieldTag
{
    /**
     * Some strategies have no body implementations, so do     
     * processing here.    
     *     
     * @throws JspException    
     */
    public void doInitBody() throws JspException
    {
        ItemMetadataWrapper meta_field = null;
               
        // Page variables are needed only when the page supplies its own body; otherwise buildField
        // produces the markup.
        if (!m_DefaultBody)
        {
            meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_COMMENT, m_Item);
            setValues(meta_field);
            setValuesOnPageContext(meta_field);
        }
    }      
    /**
     * 
     * @see com.brimeria.client.taglib.ItemMetadataFieldTag#setValues(com.brimeria.client.taglib.ItemMetadataWrapper)
     */
    void setValues(ItemMetadataWrapper theMeta) throws JspException
    {
        String value = "";  
        String error_message = "";
        // Only edit, display and add read the item's comment. Search leaves the value "".
        if (m_Verb == ITagMediator.EDIT || (m_Verb==ITagMediator.DISPLAY) ||
                (m_Verb==ITagMediator.ADD))
        {
           
            try
            {
                value = m_Item.getComment();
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
                // An IllegalStateException from getComment is treated as an empty comment, so an
                // item that is not yet set up still renders.
                value = "";
            }
         
        }
                          
        // A null comment is turned into "" so the formatter always gets text.
        if (value == null)
        {
            value = "";
        }
        
        theMeta.setValue(value);
        // The stored error for "comment", or "" when there is none, goes onto the wrapper so the
        // form can show it.
        error_message = getErrorMessage("comment");
        if (error_message == null)
        {
            error_message = "";
        }
        theMeta.setErrorStatus(error_message);        
    }
    /**
     * @see com.brimeria.client.taglib.ItemMetadataFieldTag#buildField()
     */
    public StringBuffer buildField() throws JspException
    {
        StringBuffer result_html = new StringBuffer();
        ItemMetaFieldsFormat item_format = null;            
               
        // Uses the same wrapper setup as doInitBody, but formats it into the default comment
        // markup.
        item_format = new ItemMetaFieldsFormat(getDefaultBody("itemMetadata.body.comment"), m_Verb);
      
        ItemMetadataWrapper meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_COMMENT, m_Item);
        setValues(meta_field);
        item_format.format(meta_field, result_html);
        return result_html;          
    }
    /**
     * This method retrieves information from the request 
     * object, which may result in an exception.
     */
    public boolean processSubmission(HttpServletRequest request) throws JspException
    {
        IItem item = null; 
        boolean success = true;
        ItemDataValidationException error_obj = null;
        
        IItemTagMediator mediator = null;
        final String COMMENT = "comment";
        
        int verb = m_ITagMediator.getVerbId();
        // Display mode submits nothing, so it returns true at once.
        if (verb == ITagMediator.DISPLAY)
        {
            // there is nothing for us to process, so exit!
            return true;
        }
        if (m_ITagMediator instanceof IItemTagMediator)
        {
            mediator = (IItemTagMediator)m_ITagMediator;            
            item = mediator.getItem();                                    
        }
        if (item == null)
        {
            //it is null, which means somebody plugged us in where we were not expected!
            throw MaeUtils.createJspTagException(pageContext, "itemNotFoundInParent");
        }
        
        request.getLocale();
        HttpSession session = mediator.getSession();  
         
        //Retrieve the collection of validation errors from session            
            m_ErrorCollection = (HashMap)session.getAttribute("ItemDataValidationFailures");    
        String comment = request.getParameter(COMMENT);
        
        // A missing parameter leaves the comment unchanged and is not an error in any verb.
        if (comment != null)
        {
            try
            {
                item.setComment(comment);
            }
            catch (Exception ex)
            {
                // Any failure from setComment is stored under "comment" with the submitted text,
                // and the method returns false.
                error_obj = new ItemDataValidationException(COMMENT,ex.getLocalizedMessage(),comment);
                m_ErrorCollection.put(COMMENT, error_obj);
                success = false;
            }
        }
        // The map is stored in the session again whether or not this field failed.
        session.setAttribute("ItemDataValidationFailures", m_ErrorCollection); 
        
        return success;    
       
   }  
}
