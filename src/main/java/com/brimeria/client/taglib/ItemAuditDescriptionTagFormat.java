/*
 * Describes the placeholders that the audit description tag's markup can contain, and how the
 * value of each one is fetched from the owning tag while the markup is processed. Every definition
 * ignores the object passed to get and reads from the tag instead, so the values follow the tag's
 * state at that moment. The two envelope placeholders call back into the tag's
 * formatMarkupForPlaceholders, which builds a new format of this class for the envelope markup, so
 * placeholders inside the envelope are filled the same way.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * Format class for use by <code>ItemAuditDescriptionTag</code>.
 *
 */
public class ItemAuditDescriptionTagFormat extends MsFormat {
   
   /**
    * The placeholders for this class are
    * envelopeStart, envelopeEnd, formKey, presetValue, formValue, error
   */
   private int m_verb;
   /**
    * Rebuilt on every getPlaceHolderDefinition call and holds the six definitions from the latest
    * call.
    */
   IGetObjectProperty[] m_Gets = null;
   private ItemAuditDescriptionTag m_mainTag = null;

   public ItemAuditDescriptionTagFormat(String thePattern, int theVerb, ItemAuditDescriptionTag mainTag)
   {
      super(thePattern);
      m_verb = theVerb;
      m_mainTag = mainTag;
   }

   /** Get place-holder definitions for the audit description tag
    * @return definitions for getting the placeholder values from the tag
    */
   public IGetObjectProperty[] getPlaceHolderDefinition() {
      IGetObjectProperty envelopeStart = new IGetObjectProperty() {
         public String getName() {
             return "envelopeStart";
         }   
         public Object get(Object o) throws ResourceException, AuthorizationException, JspException
         {
            // The envelope is taken from the tag's config under its own tag name, and its
            // placeholders are filled before it is returned.
            return m_mainTag.formatMarkupForPlaceholders( m_mainTag.getStartEnvelope( m_mainTag.getTagName() ) );
         }
      };

      IGetObjectProperty envelopeEnd = new IGetObjectProperty() {
         public String getName() {
             return "envelopeEnd";
         }   
         public Object get(Object o) throws ResourceException, AuthorizationException, JspException
         {
            return m_mainTag.formatMarkupForPlaceholders( m_mainTag.getEndEnvelope( m_mainTag.getTagName() ) );
         }
      };

      IGetObjectProperty inputName = new IGetObjectProperty() {
         public String getName() {
             return ItemAuditDescriptionTag.AUDIT_DESCRIPTION_INPUT_NAME_IDENTIFIER;
         }   
         public Object get(Object o) throws ResourceException, AuthorizationException
         {
            return ItemAuditDescriptionTag.AUDIT_DESCRIPTION_INPUT_NAME;
         }
      };

      IGetObjectProperty inputPresetValue = new IGetObjectProperty() {
         public String getName() {
             return "presetValue";
         }   
         public Object get(Object o) throws ResourceException, AuthorizationException
         {
            // This is null when no preset description was set on the tag.
            return( m_mainTag.getPresetDescription() );
         }
      };

      IGetObjectProperty inputValue = new IGetObjectProperty() {
         public String getName() {
             return ItemAuditDescriptionTag.AUDIT_DESCRIPTION_INPUT_VALUE_IDENTIFIER;
         }   
         public Object get(Object o) throws ResourceException, AuthorizationException, JspException
         {
            return m_mainTag.getCurrentAuditDescription();
         }
      };

      IGetObjectProperty errorValue = new IGetObjectProperty() {
         public String getName() {
             return ItemAuditDescriptionTag.AUDIT_DESCRIPTION_ERROR_IDENTIFIER;
         }   
         public Object get(Object o) throws ResourceException, AuthorizationException, JspException
         {
            // getErrorMessage removes the audit description error from the session's failure map,
            // so a second error placeholder in the same markup yields an empty string.
            return m_mainTag.getErrorMessage();
         }
      };

       m_Gets = new IGetObjectProperty[] {
         envelopeStart,
         envelopeEnd,
         inputName,
         inputPresetValue,
         inputValue,
         errorValue
      };
      
      return m_Gets;
   }

}
