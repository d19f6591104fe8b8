package com.brimeria.client.taglib;

import com.brimeria.general.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;

/**
 *  The Textual processor tag.
 *  This tag will take its body content and convert it for display by Mae.
 */
public class TxtProcessTag extends MaeBodyTagSupport {

    // MEMBER VARIABLES

    private Integer paragraphs = new Integer(2);
    private boolean prependpara = false;
    private boolean escapes = true;
    private java.lang.Integer linebreaks = new java.lang.Integer(1);

    // JSP PAGE METHODS 

    /**
    * <pre>
    * Start of tag.
    *
    * Evaluate body 
    * </pre>
    */
    public int doStartTag() {        
        // Buffering is needed so doEndTag can read the whole body from bodyContent and rewrite it;
        // unbuffered, bodyContent would stay null.
        return EVAL_BODY_BUFFERED;        
    }

    /**
     * <pre>
     * Init body.
     *
     * No operation implemented.
     * </pre>
     */
    public void doInitBody() throws JspTagException
    {

    }
    /**
     * <pre>
     * After body.
     *
     * The body is evaluated only once.
     * </pre>
     */
	public int doAfterBody() {
		// The body is evaluated once only; all conversion happens in doEndTag.
		return SKIP_BODY;
	}

    /**
     * <pre>
     * Evaluates body text.
     *
     * At the end on the body.  End tag.
     * </pre>
     */
    public int doEndTag() throws JspTagException 
    {
        try 
        {            
            String msg = bodyContent.getString();  
            // paragraphs and linebreaks are unboxed here, so neither may be set to null.
            String formatedMsg = StringUtils.convertToHtml(msg, escapes, linebreaks.intValue(), paragraphs.intValue(), prependpara);
            pageContext.getOut().write(formatedMsg);
        } 
        catch (IOException e) 
        {
            throw MaeUtils.asJspTagException(pageContext, e, "ioException_excMsg");
        }
        finally 
        {
            // Runs even when the write fails, so a reused handler starts from the defaults rather
            // than the last page's attributes.
            clearDown();
        }
        return EVAL_PAGE;
    }

    /**
     * <pre>
     * Clears down tag.
     * </pre>
     */ 
    public void clearDown()
    {
        // These defaults must match the field initialisers.
        paragraphs = new Integer(2);
        prependpara = false;
        escapes = true;
        linebreaks = new java.lang.Integer(1);

    }

    // ACCESSOR METHODS

	/**
	 * <pre>
	 * Get the value of paragraphs.
	 * </pre>
	 * @return Returns the paragraphs.
	 */
	public Integer getParagraphs() {
		return paragraphs;
	}
	/**
	 * <pre>
	 * Set the value of paragraphs.
	 * </pre>   
	 * @param paragraphs The paragraphs to set.
	 */
	public void setParagraphs(Integer paragraphs) {
		this.paragraphs = paragraphs;
	}

    /**
     * <pre>
     * Sets prepend.
     * This will cause the html generated to begin with a paragraph tags.
     * </pre>
     * @param prependpara Whether a paragraph should be prepended to the text.
     * @throws JspTagException The fact that the value does not correspond to a boolean value.
     */
    public void setPrependpara(String prependpara) throws JspTagException
    {
        // The attribute arrives as a string and is converted to a boolean here rather than by the
        // container.
        this.prependpara = MaeUtils.jspBooleanValueOf(prependpara, pageContext, "prependpara");
    }


    /**
     * <pre>
     * Sets linebreaks.
     * This will cause CR/LF to be converted into HTML BR or P.
     * </pre>
     * @param linebreaks <code>0</code> No line break transformation will take place.
     * <code>1</code> Single line breaks will be converted into html break tags &lt;br&gt.
     * <code>2</code> Double (or more) line breaks will be converted to html paragraph blocks &lt;P&gt.
     */
    public void setLinebreaks(Integer linebreaks)
    {
        this.linebreaks = linebreaks;
    }

}
