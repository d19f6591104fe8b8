package com.brimeria.client.taglib;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * Includes the markup editor JSP, passing its settings as request attributes. The tag body is
 * never evaluated.
 */
public class MarkupEditTag extends MaeTagSupport {

    /**
     * The style that will be used to create the markup editor
     */
    private String m_style;


    /**
     * The type of editor that will be used based on this markup field.
     */
    private String m_mode;


    /**
     * Generate a form in the event that the markup edit isn't using one of the
     * other tags to do this.
     */
    private boolean m_generateForm;


    /**
     * If this markup edit is generating it's own form, then use this property to
     * set the action of that form.
     */
    private String m_actionUrl;


    public static final String EWEBEDITPRO_MODE = "ewebeditpro";
    public static final String TOOLBAR_MODE = "toolbar";
    public static final String SHORTCUTS_MODE = "shortcuts";
    public static final String MOZILLA_MODE = "mozilla";
    public static final String AUTO_MODE = "auto";


    /**
     * Constructor
     */
    public MarkupEditTag() {
        super();
    }


    public int doStartTag() throws JspTagException {

        return SKIP_BODY;
    }


    /**
     * Set the style to be used to define the editor.
     */
    public void setStyle(String style) {
        m_style = style;
    }


    /**
     * Set the mode identifying what editor will be available to the user.
     */
    public void setMode(String mode) { m_mode = mode; }


    /**
     * Set whether the markup edit generates its own form.
     */
    public void setGenerateForm(String form) throws JspException {
        m_generateForm = MaeUtils.jspBooleanValueOf(form, pageContext, "generateForm");
    }


    /**
     * Set the url that the form will be submitted to.
     */
    public void setActionUrl(String url) { m_actionUrl = url; }


    public int doEndTag() throws JspTagException {
        String userAgent = null;
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

        // A missing or unrecognized mode falls back to shortcuts. Matching is case-insensitive
        // through the lowercasing below.
        if (m_mode == null) {
            m_mode = SHORTCUTS_MODE;
        }
        m_mode = m_mode.toLowerCase();

        if (!(m_mode.equals(EWEBEDITPRO_MODE)) &&
            !(m_mode.equals(SHORTCUTS_MODE)) &&
            !(m_mode.equals(TOOLBAR_MODE)) &&
            !(m_mode.equals(MOZILLA_MODE)) &&
            !(m_mode.equals(AUTO_MODE))) {
            m_mode = SHORTCUTS_MODE;
        }

        // Auto picks toolbar when the user agent contains "msie" and mozilla otherwise. With no
        // User-Agent header, the mode stays "auto" and is passed on as such.
        if (AUTO_MODE.equals(m_mode)) {
            userAgent = request.getHeader("User-Agent");
            if (userAgent != null) {
                userAgent = userAgent.toLowerCase();
                if (userAgent.indexOf("msie") != -1) {
                    m_mode = TOOLBAR_MODE;
                }
                else {
                    m_mode = MOZILLA_MODE;
                }
            }
        }

        // Set before the include, which shares this request, so the included page can read them.
        request.setAttribute("wysiwyg.mode", m_mode);
        request.setAttribute("wysiwyg.style", m_style);
        request.setAttribute("wysiwyg.actionUrl", m_actionUrl);

        // Only set when true; otherwise cleared.
        if (m_generateForm) {
            request.setAttribute("wysiwyg.generateForm", "true");
        } else {
            request.removeAttribute("wysiwyg.generateForm");
        }

        try {
            // Through the page's writer, so that the editor lands where the tag stands, also inside
            // the buffered body of an enclosing tag.
            pageContext.include("/resources/wysiwyg/markupedit.jsp");
        } catch (Exception e) {
            throw MaeUtils.createJspTagException(pageContext, "Error loading markupedit.jsp");
        } finally {
            clearDown();
        }

        return EVAL_PAGE;
    }


    /**
     * Restores the defaults so a reused instance carries nothing over from its last use.
     */
    public void clearDown() {
        m_style = null;
        m_mode = null;
        m_generateForm = false;
        m_actionUrl = null;
    }
}
