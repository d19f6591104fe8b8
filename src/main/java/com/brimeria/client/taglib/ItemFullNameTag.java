/*
 * Renders and updates an item's full name in a JSP tag. setValues fills an ItemMetadataWrapper
 * with the HTML-escaped name, plus any stored "fullname" validation error, and may wrap the name
 * in an in-situ editing span. doInitBody then publishes those values to the page context for a
 * custom body, while buildField formats them through the default body pattern. processSubmission
 * runs on form post: it copies the "fullname" request parameter into the mediator's item and
 * records any failure in the session's validation map.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

//SUPPRESS CHECKSTYLE JavadocPackage

public class ItemFullNameTag extends ItemMetadataFieldTag {


public void doInitBody() throws JspException {

	// Only a non-default body needs the values published as page attributes here.
	if (m_DefaultBody == false) {
		ItemMetadataWrapper	meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_FULLNAME, m_Item);

		setValues(meta_field);
		setValuesOnPageContext(meta_field);
	}

}


void setValues(ItemMetadataWrapper theMeta) throws JspException {
	String			value = "";
	String			error_message = "";

	// The name is read only for these three verbs; any other verb leaves the value empty. An
	// IllegalStateException means the item has no data and is treated as an empty name, while
	// authorization and resource failures abort the tag.
	if ((m_Verb == ITagMediator.EDIT) || (m_Verb == ITagMediator.DISPLAY) || (m_Verb == ITagMediator.ADD))
		{
		try {
			value = m_Item.getFullName();
			}
		catch (AuthorizationException e) {
			throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
			}
		catch (ResourceException e) {
			throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
			}
		catch (IllegalStateException e) {
			// no item data available
			value = "";
			}
		}

	if (value == null)
		value = "";

	// Escaping happens before the span is added, so the span markup stays intact while a name such
	// as a<b is shown as a&lt;b.
	value = escapeHtml(value);

	String insituMode = (String) pageContext
			.getRequest()
			.getAttribute("ms-in-situ-editing");

	// The span is added only when in-situ editing is flagged on the request, the content type is
	// absent or text/html, and inSituMode is absent or true. A false inSituMode or any other
	// content type leaves the plain escaped name.
	if (insituMode != null) {
		String contentType = (String) pageContext.getRequest()
				.getAttribute("msContentType");

		if (contentType == null
				|| (contentType != null && contentType.equals("text/html"))) {
			Boolean bMode = (Boolean) pageContext.getRequest().getAttribute(
					"inSituMode");

			if (bMode == null
					|| (bMode != null && bMode.booleanValue() == true)) {
				value = "<span mstagname='itemfullname' itemid='" + m_Item.getKey() + "'>" + value
						+ "</span>";
			}

		}
	}
			

	theMeta.setValue(value);

	// A missing error message is stored as an empty string, so the wrapper never carries null.
	error_message = getErrorMessage("fullname");
	if (error_message == null)
		error_message = "";
	theMeta.setErrorStatus(error_message);

}


/**
 * Escapes the five HTML-special characters; for example a<b & "c" becomes a&lt;b &amp;
 * &quot;c&quot;. The input must not be null.
 */
private static String escapeHtml(String text) {
	// The initial capacity is only a starting size; the buffer grows when characters expand into
	// entities.
	StringBuffer	out = new StringBuffer(text.length());

	for (int i = 0; i < text.length(); i++) {
		char c = text.charAt(i);
		switch (c) {
			case '&':	out.append("&amp;"); break;
			case '<':	out.append("&lt;"); break;
			case '>':	out.append("&gt;"); break;
			case '"':	out.append("&quot;"); break;
			case '\'':	out.append("&#39;"); break;
			default:	out.append(c);
		}
	}
	return out.toString();
}


void setValuesOnPageContext(ItemMetadataWrapper theMeta) throws JspException {
	
	super.setValuesOnPageContext(theMeta);

	// Publishes a fixed maxlength of 128 alongside the inherited attributes.
	pageContext.setAttribute("maxlength", "128");


}


public StringBuffer buildField() throws JspException {
	StringBuffer				result_html = new StringBuffer();
	ItemMetaFieldsFormat		item_format = null;

	item_format = new ItemMetaFieldsFormat(getDefaultBody("itemMetadata.body.fullname"), m_Verb);

	ItemMetadataWrapper		meta_field = new ItemMetadataWrapper(ItemMetadataWrapper.ITEM_FULLNAME, m_Item);

	setValues(meta_field);

	item_format.format(meta_field, result_html);
   
	return result_html;

} 


public boolean processSubmission(HttpServletRequest request) throws JspException {
    IItem    item = null;
    boolean success = true;
    ItemDataValidationException  error_obj = null;
    IItemTagMediator    mediator = null;
    int             verb = m_ITagMediator.getVerbId();

    // Display pages carry no form input, so there is nothing to apply.
    if (verb == ITagMediator.DISPLAY)
        return true;

    if (m_ITagMediator instanceof IItemTagMediator) {
        mediator = (IItemTagMediator)m_ITagMediator;
        item = mediator.getItem();
    }

    // A null item also covers a mediator that is not an IItemTagMediator, which guarantees
    // mediator is set when its session is read below.
    if (item == null)
        throw MaeUtils.createJspTagException(pageContext, "itemNotFoundInParent");

    HttpSession         session = mediator.getSession();    
    m_ErrorCollection = (HashMap)session.getAttribute("ItemDataValidationFailures");

    String      fullname = request.getParameter("fullname");
    
    // Any exception from the setter becomes a validation entry keyed "fullname" that holds the
    // message and the rejected input. The method then returns false instead of throwing.
    try {
        item.setFullName(fullname);
    }
    catch (Exception ex) {
        error_obj = new ItemDataValidationException("fullname", ex.getLocalizedMessage(), fullname);
        m_ErrorCollection.put("fullname", error_obj);
        success = false;    
    }

    return success;

}

}
