/*
 * Fills an envelope pattern from an ItemMetadataWrapper, with ItemLocaleTag building one instance
 * for each start or end envelope. getPlaceHolderDefinition returns four named getters, error,
 * formKey, formValue and maxlength, each casting its argument to ItemMetadataWrapper and reading
 * one field of it. The pattern itself is handed to the MsFormat base in the constructor.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
    ItemMetaFieldsFormat
    This class is an implementation of the MsFormat abstract
    class.

    This subclass is responsible for validating and replacing
    the elements contained by the pattern field (m_pattern)
    for metadata fields.
*/
public class ItemMetaFieldsFormat extends MsFormat {
    int m_Verb;
    IGetObjectProperty[] m_Gets = null;

    String m_ErrorMessage = "";
    /*****************************************************
    Constructor MUST be exposed to external class
    *****************************************************/
    public ItemMetaFieldsFormat(String thePattern, int theMode) {
        // The pattern goes to MsFormat; theMode is kept as the verb id.
        super(thePattern);
        m_Verb = theMode;
    }

    /**
     * ItemLocaleTag.buildField passes the locale field's error text here before formatting.
     */
    void setErrorStatus( String aError) {
      m_ErrorMessage = aError;
    }

    /*****************************************************
    getPlaceHolderDefinition()
    Returns the set of IGetObjectProperty implementations
    that provide get functionality for the placeholders
    used in this message.
    @return IGetObjectProperty[]
    *****************************************************/
    @Override
    public IGetObjectProperty[] getPlaceHolderDefinition() {
        /*-- ------------------------------------
            Error String
        -- ------------------------------------ */
        IGetObjectProperty prop_error = new IGetObjectProperty() {
            // Each getName value is the placeholder name that its getter answers for.
            public String getName() {
                return "error";
            }

            public Object get(Object obj) throws ResourceException,
                    AuthorizationException {
                String error_message = "";
                // Any argument other than an ItemMetadataWrapper throws ClassCastException here.
                ItemMetadataWrapper            wrapper = (ItemMetadataWrapper)obj;
                error_message = wrapper.error;
                return error_message;
            }
        };

        /*-- ------------------------------------
            Field Name
        -- ------------------------------------ */
        IGetObjectProperty prop_fieldname = new IGetObjectProperty() {
            public String getName() {
                return "formKey";
            }

            public Object get(Object obj) throws ResourceException,
                    AuthorizationException {
                String name = "";
                ItemMetadataWrapper            wrapper = (ItemMetadataWrapper)obj;
                name = wrapper.fieldName;
                return name;
            }
        };

        /*-- ------------------------------------
            Max Length
        -- ------------------------------------ */
        IGetObjectProperty prop_maxlength = new IGetObjectProperty() {
            public String getName() {
                return "maxlength";
            }

            public Object get(Object obj) throws ResourceException,
                    AuthorizationException {
                String maxlength = "";
                ItemMetadataWrapper            wrapper = (ItemMetadataWrapper)obj;
                // maxlength is converted to its string form, while the other three getters return
                // the wrapper's field as stored.
                maxlength = String.valueOf(wrapper.maxlength);
                return maxlength;
            }
        };

        /*-- ------------------------------------
            Field Value
        -- ------------------------------------ */
        IGetObjectProperty prop_fieldvalue = new IGetObjectProperty() {
            public String getName() {
                return "formValue";
            }

            public Object get(Object obj) throws ResourceException,
                    AuthorizationException {
                String value = "";
                ItemMetadataWrapper            wrapper = (ItemMetadataWrapper)obj;
                value = wrapper.value;
                return value;
            }
        };

        // A new array is built on every call and also kept in m_Gets.
        m_Gets = new IGetObjectProperty[] {
            prop_error,
            prop_fieldname,
            prop_fieldvalue,
            prop_maxlength};

        return m_Gets;
    }

}
