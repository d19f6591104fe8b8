/*
 * Item template tag. At start it reads the mediator's item, keeps the contained items whose keys
 * start with "ms-view:", and publishes them as the page attribute "templates". The body is
 * included once and then skipped, and the end tag clears the stored map. Adding or removing a
 * child uses a key built from the template view id held in the session. The only child type is the
 * "TemplateRecord" type for the site held in the session.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.client.ISite;
import com.brimeria.client.IType;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class ItemTemplatesTag extends AbstractItemChildTag {
    static final String TAGNAME = "itemTemplates";
    private static final String ITEM_TEMPLATES_FILTER_NAME = "itemtemplates_typefilter_variablename";
    private static final String FORM_KEY_PREFIX = "item_template_";

    private Map m_templates;
    private IItem m_item;

    public void clearDown() {
        super.clearDown();
        m_templates = null;
    }

    public int doStartTag() throws JspException {
        super.doStartTag();
        // Set before the try block, so "templates" is still set to an empty map when the item has
        // no contained items or an IllegalArgumentException is swallowed.
        m_templates = new HashMap<String, String>();
        try {
            m_item = ((IItemTagMediator) m_ITagMediator).getItem();
            Map templates = m_item.getContainedItems();
            if (templates != null) {
                Iterator templatesItr = templates.keySet().iterator();
                m_templates = new HashMap<String, String>();
                while (templatesItr.hasNext()) {
                    String itemName = (String) templatesItr.next();
                    // Keys are cast to String and filtered by prefix. For example, "ms-view:print"
                    // is kept and "body" is dropped. A key that is not a String throws
                    // ClassCastException.
                    if (itemName.startsWith("ms-view:")) m_templates.put(itemName, templates.get(itemName));
                }
            }

        } catch (AuthorizationException e) {
            throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
        } catch (ResourceException e) {
            throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
        } catch (IllegalArgumentException ile) {
            // if there are none...
        }
        // The two-argument setAttribute stores the map in page scope.
        pageContext.setAttribute("templates", m_templates);
        return Tag.EVAL_BODY_INCLUDE;
    }

    String getTagName() {
        return TAGNAME;
    }

    public int doEndTag() throws JspException {
        // Clears only the field. The "templates" page attribute set at start stays in place.
        clearDown();
        return Tag.EVAL_PAGE;
    }

    public int doAfterBody() throws JspException {
        // Paired with EVAL_BODY_INCLUDE at start, so the body runs exactly once.
        return Tag.SKIP_BODY;
    }

    private PageContext getPageContext() {
        return pageContext;
    }

    public Map getTemplates() throws ResourceException, AuthorizationException {
        return m_templates;
    }

    public void addChild(IItem item) throws AuthorizationException, ResourceException, LockException {
        // The key is "ms-view:" plus the session's template view id. An id of "print" gives
        // "ms-view:print", and a missing attribute gives "ms-view:null" through string
        // concatenation.
        getTargetItem().addContainedItem("ms-view:" + (String) pageContext.getAttribute("com.brimeria.cmc.templateviewid", PageContext.SESSION_SCOPE), item);
    }

    void removeChild(IItem item) throws AuthorizationException, ResourceException, LockException {
        getTargetItem().removeContainedItem("ms-view:" + (String) pageContext.getAttribute("com.brimeria.cmc.templateviewid", PageContext.SESSION_SCOPE));
    }

    ILink[] getCurrentChildren() throws AuthorizationException, ResourceException {
        // Always returns an empty array, whatever the target item contains.
        ILink[] links = new ILink[0];
        return links;
    }

    IType[] getChildTypes() throws AuthorizationException, ResourceException {
        Mediasurface ms = getMediasurface();
        SecurityContextHandle sch = getSecurityContextHandle();
        // Requires an ISite in the session attribute "com.brimeria.cmc.site"; if it is absent,
        // getKey throws.
        IType[] types = {
                ms.getType(sch, "TemplateRecord", ((ISite) pageContext.getAttribute("com.brimeria.cmc.site", PageContext.SESSION_SCOPE)).getKey())
        };
        return types;
    }

    String getChildTagName() {
        return "";
    }

    String getTypeFilterFormKey() {
        return ITEM_TEMPLATES_FILTER_NAME;
    }

    String getFormKeyPrefix() {
        return FORM_KEY_PREFIX;
    }

}
