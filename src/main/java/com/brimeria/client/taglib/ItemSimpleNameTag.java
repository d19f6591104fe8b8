/*
 * Renders and processes the simple-name field of an item inside a JSP custom tag. setValues reads
 * the item's simple name into a metadata wrapper, together with any error stored under
 * "simplename". buildField then formats that wrapper through a default body template, while
 * doInitBody instead exposes it to a custom body as page-context attributes, adding a maxlength of
 * 32. processSubmission takes the "simplename" request parameter, sets it on the parent mediator's
 * item and records failures in the session's validation-failure map.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

public class ItemSimpleNameTag extends ItemMetadataFieldTag {


    /**
     * Prepares the body evaluation of the tag.
     */
    public void doInitBody() throws JspException {
        // Values are placed on the page context only for a custom body; with the default body this
        // method sets nothing.
        if (!m_DefaultBody) {
            // Expose the simple name values to the custom body.
            ItemMetadataWrapper metaField = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_SIMPLENAME, m_Item);
            setValues(metaField);
            setValuesOnPageContext(metaField);
        }
    }

    /**
     * Value and error status both fall back to empty strings, so the wrapper never receives null;
     * verbs other than EDIT, DISPLAY and ADD leave the value empty.
     */
    void setValues(ItemMetadataWrapper theMeta) throws JspException
    {
        String value = "";
        String errorMessage = "";
        if ((m_Verb == ITagMediator.EDIT) ||
            (m_Verb == ITagMediator.DISPLAY) ||
            (m_Verb == ITagMediator.ADD)) {
            try {
                value=m_Item.getSimpleName();
            } catch (AuthorizationException e) {
                // Authorization and resource failures become JSP tag exceptions built from a
                // message key, while an IllegalStateException just yields an empty value.
                throw(MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg"));
            } catch (ResourceException e) {
                throw(MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg"));
            } catch (IllegalStateException e) {
                value="";
            }
        }
        if (value == null) value = "";
        theMeta.setValue(value);

        // Looked up under the same "simplename" key that processSubmission uses when it stores a
        // failure.
        errorMessage = getErrorMessage("simplename");

        if (errorMessage == null) errorMessage = "";

        theMeta.setErrorStatus(errorMessage);
    }

    void setValuesOnPageContext(ItemMetadataWrapper theMeta) throws JspException {
        super.setValuesOnPageContext(theMeta);
        // Set after the superclass attributes, giving the custom body a fixed limit of "32" as a
        // string.
        pageContext.setAttribute("maxlength", "32");
    }

    /**

     * Builds the string containing the HTML for inserting into the page.
     *
     * @throws javax.servlet.jsp.JspException
     */
    public StringBuffer buildField() throws JspException {
        StringBuffer resultHtml = new StringBuffer();
        ItemMetaFieldsFormat itemFormat = null;
        // The template text comes from the "itemMetadata.body.simplename" default body, formatted
        // according to the current verb.
        itemFormat = new ItemMetaFieldsFormat(getDefaultBody("itemMetadata.body.simplename"), m_Verb);

        ItemMetadataWrapper metaField =  new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_SIMPLENAME, m_Item);
        setValues(metaField);
        itemFormat.format(metaField, resultHtml);
        return resultHtml;

    }

    /**
     * Processes the form submission and handles the insertion or modification of the Item.
     *
     * @param request The current HTTP request
     * @return True if the submission was processed without errors
     */
    public boolean processSubmission(HttpServletRequest request) throws JspException {

        IItem item  = null;
        boolean success = true;
        ItemDataValidationException errorObj = null;
        IItemTagMediator mediator = null;

        int verb= m_ITagMediator.getVerbId();

        // A display-only submission changes nothing, so it succeeds before any item or session
        // lookup.
        if (verb == ITagMediator.DISPLAY) {
            return true;
        }

        // Get the Item
        if(m_ITagMediator instanceof IItemTagMediator) {
            mediator=(IItemTagMediator)m_ITagMediator;
            item=mediator.getItem();
        }
        if(item==null) {
            throw MaeUtils.createJspTagException(pageContext, "itemNotFoundInParent");
        }

        HttpSession session = mediator.getSession();
        m_ErrorCollection = (HashMap)session.getAttribute("ItemDataValidationFailures");

        // Process simple name
        String simplename = request.getParameter("simplename");
        // An absent or blank parameter (for example "  ", which trims to length 0) leaves the item
        // unchanged and still counts as success; a non-blank value is passed untrimmed.
        if (simplename != null) {
            if (simplename.trim().length()>0) {
                try {
                    item.setSimpleName(simplename);
                } catch (Exception ex) {
                    errorObj = new ItemDataValidationException("simplename",
                                                               ex.getLocalizedMessage(),
                                                               simplename);
                    m_ErrorCollection.put("simplename", errorObj);
                    success = false;
                }
            }
        }
        return success;
    }

}
