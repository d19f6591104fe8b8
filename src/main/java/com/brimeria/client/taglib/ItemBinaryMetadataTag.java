package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

/**
 * Tag to iterate over the metadata fields of a binary Item.
 */
public class ItemBinaryMetadataTag  extends TagColleagueImpl {
    private static final String TAGNAME = "ItemBinaryMetadata";
    /**
     * Read once when the class loads, so later changes to the default configuration are not seen.
     */
    private static final String DEFAULT_BODY_PATTERN =  Defaults.getDefaultBody(TAGNAME+".body");
    private Map m_Metadata;
    private Iterator m_Iter;
    private IBinaryMetadata m_currentMetadata;
    private String m_Body;
    private String m_Envelope;
    /**
     * -1 means no verb has been read yet; clearDown restores it.
     */
    private int m_Verb = -1;
    private IItem m_Item;
    private boolean m_DefaultEnvelope;

    public void setBody(String body) {
        m_Body = body;
    }

    public void setEnvelope(String envelope) {
        m_Envelope = envelope;
    }

    /**
     * Clears values used by the tag.
     */
    public void clearDown() {
        super.clearDown();
        m_Body=null;
        m_Envelope=null;
        m_DefaultEnvelope=false;
        m_Item=null;
        m_Iter=null;
        m_Verb=-1;
        if (m_Metadata!=null){
            m_Metadata.clear();
        }
        m_Metadata=null;
        m_currentMetadata=null;
        m_Iter=null;
    }


    public int doStartTag() throws JspException {
        register();
        if (m_ITagMediator==null) {
            throw MaeUtils.createJspTagException(pageContext, "tagMediatorNotFound");
        }
        m_Verb=m_ITagMediator.getVerbId();
        // only the view verb uses this tag
        if (m_Verb!= ITagMediator.DISPLAY) {
            return Tag.SKIP_BODY;
        }
        if (m_ITagMediator instanceof IItemTagMediator) {
            IItemTagMediator mediator = (IItemTagMediator)m_ITagMediator;
            m_Item=mediator.getItem();
            if (m_Item==null) {
                throw MaeUtils.createJspTagException(pageContext,"mediatorItemNotFound");
            }
            String config_before_body = null;
            // get the envelope - must write this out here for the first time round
            if (isEnvelopeDefault()) {
                m_DefaultEnvelope=true;
                // Unlike the body, the envelope is written raw, without placeholder processing.
                config_before_body = getConfigBeforeBody();
                try {
                    pageContext.getOut().write(config_before_body);
                } catch (Exception ex) {
                    throw MaeUtils.asJspTagException(pageContext, ex, "envelopeStartFailed");
                }
            } else {
                m_DefaultEnvelope=false;
            }
            try {
                m_Metadata=m_Item.getMetadata();
            } catch (AuthorizationException e) {
                throw MaeUtils.asJspTagException(pageContext, e,"authorizationException_excMsg");
            } catch (ResourceException e) {
                throw MaeUtils.asJspTagException(pageContext, e,"resourceException_excMsg");
            }
            // is there any data?
            if (m_Metadata.size()==0) {
                return Tag.SKIP_BODY;
            }
            m_Iter=m_Metadata.keySet().iterator();
            // Throws if the body attribute is anything but "default", or if it is absent and no id
            // is given.
            if (isBodyDefault()) {
                // go through the map and generate the default body text
                String  defaultBody=processDefaultBody();

                try {
                    pageContext.getOut().write(defaultBody);
                } catch (Exception ex){
                    throw MaeUtils.asJspTagException(pageContext, ex, "writeDefaultBody");
                }
                // Every entry is already written, so the body is not evaluated.
                return Tag.SKIP_BODY;
            } else {
                return EVAL_BODY_BUFFERED;
            }
        } else {
            throw MaeUtils.createJspTagException(pageContext, "incorrectTagMediator_expected");
        }
    }

    public void doInitBody() throws JspException {
        // the default body is processed in doStartTag()
        if (!isBodyDefault()) {
            // The first entry is loaded before the first evaluation of the body. doStartTag
            // returned early for an empty map, so next() has an element here.
            advanceIterator();
            setUpScriptingVariables();
        }
    }

    public int doAfterBody() throws JspException {
        // get the buffered body
        BodyContent body = this.getBodyContent();
        // output the body to the stream...
        JspWriter out = body.getEnclosingWriter();
        try {
            if (body != null) {
                out.write(body.getString());
                // Cleared so the next pass does not write this entry's output again.
                body.clearBody();           //For next iteration.
            }
        }catch (Exception ex) {
            throw MaeUtils.asJspTagException(pageContext, ex, "bodyWriteFailed");
        }
        // need to get the next value from the iterator.
        if (m_Iter.hasNext()){
            advanceIterator();
            setUpScriptingVariables();
            return EVAL_BODY_BUFFERED;
        }else{
            return Tag.SKIP_BODY;
        }
    }


    // return the start of the wrapper for this tag if required
    public String getConfigBeforeBody(){
        return getStartEnvelope(TAGNAME);
    }
    // return the end of the wrapper for this tag if required.
    public String getConfigAfterBody(){
        return getEndEnvelope(TAGNAME);
    }

    /**
     * Tag end - writes the closing part of the envelope if the default
     * envelope is used.
     *
     */
    public int doEndTag() throws JspException {
        String config_after_body = null;
        try {
            if( m_DefaultEnvelope) {
                // if the envelope is required, get it
                config_after_body = getConfigAfterBody();
                if (config_after_body != null) {
                    pageContext.getOut().write(config_after_body);
                }
            }
        } catch (Exception ex) {
            throw MaeUtils.asJspTagException(pageContext, ex, "envelopeEndFailed");
        } finally {
            clearDown();
        }
        return Tag.EVAL_PAGE;
    }


    private boolean isBodyDefault() throws JspException {
        // Without a body attribute the tag body is used, and it needs an id to name the page
        // attribute.
        if (m_Body == null) {
            // without a body attribute an id is required, as the tag body is then used;
            // otherwise throw an exception
            if( (getId() == null) || getId().equals( "" ) ) {
                throw MaeUtils.createJspTagException (pageContext, "idNotFound");
            }
            return false;
        }
        if (m_Body.equalsIgnoreCase("default")) {
            return true;
        }
        // Any other value is rejected rather than ignored, and so is an empty string.
        throw MaeUtils.createJspTagException (pageContext, "invalidBodyParameter");
    }

    private boolean isEnvelopeDefault() throws JspException {
        if (m_Envelope==null) {
            return false;
        } else if (m_Envelope.equalsIgnoreCase("default")) {
            return true;
        }
        // Any value other than a case-insensitive "default" is rejected.
        throw MaeUtils.createJspTagException (pageContext, "invalidEnvelopeParameter");
    }

    private String formatMarkupForPlaceholders(String markup) throws JspException {
        // Placeholders resolve against the current entry, so advanceIterator must run before each
        // call.
        return processPlaceholders(getCurrentMetadata(), new ItemBinaryMetadataFormat(markup));
    }

    /* Builds the default body from the default pattern for every remaining
    metadata entry.
     */
    public String processDefaultBody() throws JspException {

        StringBuffer defaultMarkup = new StringBuffer();
        // This consumes the iterator, so the default path never goes back through doAfterBody.
        while (m_Iter.hasNext()) {
            advanceIterator();
            defaultMarkup.append( formatMarkupForPlaceholders(DEFAULT_BODY_PATTERN));
        }
        return defaultMarkup.toString();
    }

     /**
     * Sets up value of id as a bean in scope to be used to set property
     * tag to pick up values for placeholders.  Id is required for TagLib to operate so it must be set
     * in the jsp
     *
     */
    private void setUpScriptingVariables()
    {
        // The same page attribute is overwritten on each pass, so the body sees only the current
        // entry.
        pageContext.setAttribute( getId(), getCurrentMetadata());
    }

    /**
     * Gets the current object that the related tags are dealing with.  This is used as part of the callback architecture
     * the returned object from here will be used to set bean values up for the rest of the related tags to use
     * to retrieve values for placeholders.
     *
     * @return the current IBinaryMetadata to be used in bean lookups
     */
    protected IBinaryMetadata getCurrentMetadata() {
        return m_currentMetadata;
    }

    public boolean processSubmission(HttpServletRequest request) throws JspException {
        // nothing to do here
        return true;

    }

    /**
     * Moves to the next metadata entry. Assumes m_Iter is set by the
     * calling method.
     */
    private void advanceIterator()  throws JspException {
        // Keys and values are cast to String; any other type throws ClassCastException.
        String metadataKey=(String)m_Iter.next();
        m_currentMetadata=new BinaryMetadata(metadataKey,(String)m_Metadata.get(metadataKey));
    }

    /**
     * Building the markup outside a JSP page is not supported by this tag.
     *
     * @return an empty string
     * @throws JspException
     */
    public String buildMarkup() throws JspException {
        // Always empty, so outside a JSP page this tag adds nothing.
        return "";
    }


}
