package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

/**
 * This class provides the code to implement the ItemThreadable JSP tag. The
 * item threadable field consists of two distinct markup outputs. Both of these
 * outputs represent the HTML for the threadable field. One representation is
 * used as part of the toolbar structure. In this instance the markup explicitly
 * indicates whether the isThreadable field is set. The second display indicates
 * the markup to consume threadable information.
 * <p>
 * This ItemThreadableTag also has a body which can be used to set the document.
 */
public class ItemThreadableTag extends ItemMetadataFieldTag
{
    // Names defined for custom markup and used in ItemThreadableFormat
    public static final String   CONFIG_DISPLAY_YES         = ".outputyes";
    /**
     * Each suffix is appended to "itemMetadata.body.threadable" to form a property key. For
     * example, ".outputyes" gives "itemMetadata.body.threadable.outputyes".
     */
    public static final String   CONFIG_DISPLAY_NO          = ".outputno";
    public static final String   CONFIG_MARKUP_SET          = ".outputset";

    // Default body markup objects
    // retrieved from the properties file.
    private static String m_displayOptionYes = null;
    /**
     * These fields are static, so markup loaded on first use is shared by all instances and never
     * reloaded.
     */
    private static String m_displayOptionNo = null;
    private static String m_optionSet = null;

    private boolean m_threadable = false;

    /**
     * Clear the environement of any resources <code>TagSupport</code> would.
     */
    public void clearDown()
    {
        super.clearDown();

        m_threadable = false;
    }

    /**
     * Initialises the body of the tag. Unless the default body is used,
     * the threadable values are set on the page context.
     *
     * @see javax.servlet.jsp.tagext.BodyTag
     */
    public void doInitBody() throws JspException
    {
        String config_before_body = null;

        // With the default body the wrapper is built in buildField instead, and nothing is placed
        // on the page context.
        if (!m_DefaultBody)
        {
            ItemMetadataWrapper meta_field = new ItemMetadataWrapper(
                                                    ItemMetadataWrapper.ITEM_THREADABLE,
                                                    m_Item);

            setValues(meta_field);
            setValuesOnPageContext(meta_field);
        }
    }

    /**
     * Derived objects will use this method to set the values for the objects of
     * block wrapper.
     *
     * @param theMeta  the block wrapper object
     */
    void setValues(ItemMetadataWrapper theMeta) throws JspException
    {
        String value         = "";
        String error_message = "";

        // For any other verb the value stays empty, and only the error status is set.
        if ((m_Verb == ITagMediator.EDIT) ||
            (m_Verb == ITagMediator.DISPLAY) ||
            (m_Verb == ITagMediator.ADD))
        {
            try
            {
                m_threadable = m_Item.isThreadable();
            }
            catch (AuthorizationException e)
            {
                throw MaeUtils.asJspTagException(this.pageContext,
                    e, "authorizationException_excMsg");
            }
            catch (ResourceException e)
            {
                throw MaeUtils.asJspTagException(this.pageContext,
                    e, "resourceException_excMsg");
            }
            catch(IllegalStateException e)
            {
                // An IllegalStateException while reading the flag is treated as not threadable
                // instead of failing the page.
                m_threadable = false;
            }

            // Display verb
            if (m_Verb == ITagMediator.DISPLAY)
            {
                // Create the IType field output strings from
                // the configuration file
                if (m_displayOptionYes == null ||
                    m_displayOptionNo  == null)
                {
                    // The yes and no markups are loaded together whenever either one is missing.
                    m_displayOptionYes = getDefaultBody(
                    "itemMetadata.body.threadable" +CONFIG_DISPLAY_YES);

                    m_displayOptionNo = getDefaultBody(
                    "itemMetadata.body.threadable" +CONFIG_DISPLAY_NO);
                }

                // Display Yes or No
                if (m_threadable)
                    value = m_displayOptionYes;
                else
                    value = m_displayOptionNo;
            }
            else
            {
                // Create the Set view for the item
                if (m_optionSet == null)
                {
                    // Loaded on first use, then kept for the life of the class.
                    m_optionSet = getDefaultBody(
                    "itemMetadata.body.threadable" +CONFIG_MARKUP_SET);
                }

                // The set is null if the field is not set
                if (m_threadable)
                    value = m_optionSet;
                else
                    value = "";
            }
        }

        // The value is always set. It is empty when no verb branch assigned one.
        theMeta.setValue(value);

        // Get the error information for the field and set the status
        error_message = getErrorMessage("threadable");

        // A missing error message becomes an empty status string.
        if (error_message == null)
          error_message = "";

        theMeta.setErrorStatus(error_message);
    }

    /**
     * This method assembles the output from an item. The attributes passed to
     * the object are the determining factors in this display.
     *
     * @return  object representing the buffer with the markup.
     */
    public StringBuffer buildField() throws JspException
    {
        StringBuffer    result_html      = new StringBuffer();
        ItemMetaFieldsFormat item_format = null;

        // A new format is built on every call from the threadable pattern and the current verb.
        item_format = new ItemMetaFieldsFormat(
                getDefaultBody("itemMetadata.body.threadable"), m_Verb);

        ItemMetadataWrapper meta_field = new ItemMetadataWrapper(
                                            ItemMetadataWrapper.ITEM_THREADABLE,
                                            m_Item);

        setValues(meta_field);

        item_format.format(meta_field, result_html);

        return result_html;
    }

    /**
     * Handles the submission from the mediator.
     *
     * @param   request The HttpRequest passed on to this method
     *  by the TagMediator in charge of processing this taglib.
     * @see com.brimeria.client.taglib.ITagMediator
     * @return  true indicating a successful operation.
     */
    public boolean processSubmission(HttpServletRequest request)
        throws JspException
    {
        IItem item                  = null;
        boolean success             = true;
        ItemDataValidationException error_obj   = null;
        IItemTagMediator mediator   = null;

        // If not an update then just return
        int verb = m_ITagMediator.getVerbId();

        if (verb == ITagMediator.DISPLAY)
          return true;

        // Get the item
        if (m_ITagMediator instanceof IItemTagMediator)
        {
          mediator = (IItemTagMediator) m_ITagMediator;
          item = mediator.getItem();
        }

        if (item == null)
        {
            throw MaeUtils.createJspTagException(this.pageContext,
                "itemNotFoundInParent");
        }

        request.getLocale();
        HttpSession session           = mediator.getSession();
        m_ErrorCollection             =
            (HashMap) session.getAttribute(
            "ItemDataValidationFailures");

        // Only the presence of the parameter counts. Any value, even an empty one, sets threadable
        // to true, and an absent parameter clears it.
        String threadable = request.getParameter("threadable");
        boolean isThredable = false;

        if ( threadable != null )
          isThredable = true;
        else
          isThredable = false;

        try
        {
            item.setThreadable(isThredable);
        }
        catch(Exception ex)
        {
            // The error is stored under "threadable", the key setValues reads through
            // getErrorMessage. The attempted value is recorded as "true" or "false".
            error_obj = new ItemDataValidationException("threadable",
                          ex.getLocalizedMessage(), String.valueOf(isThredable));
            m_ErrorCollection.put("threadable", error_obj);
            success = false;
        }

        // The collection is stored back in the session so the failures are still there on the next
        // render.
        session.setAttribute(
            "ItemDataValidationFailures", m_ErrorCollection);

        return success;
    }
}
