package com.brimeria.client.taglib;

import com.brimeria.client.ICollection;
import com.brimeria.client.ILocale;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
    ItemMetaOptionFormat
    This class is an implementation of the MsFormat abstract
    class.

    This subclass is responsible for validating and replacing
    the elements contained by the pattern field (m_pattern).
*/
public class ItemMetaOptionFormat extends MsFormat {
    /**
     * One value shared by every later format call. The caller must set it before each option, or
     * the previous option's marker is repeated.
     */
    String m_Selected = null;
    IGetObjectProperty[] m_Gets = null;

    /*****************************************************
    Constructor MUST be exposed to external class
    @param  thePattern  - default HTML
    *****************************************************/
    public ItemMetaOptionFormat(String thePattern) {
        super(thePattern);
    }

    void setSelected(String theSelected) {
        m_Selected = theSelected;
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
            Value
        -- ------------------------------------ */
        IGetObjectProperty prop_value = new IGetObjectProperty() {
            public String getName() {
                return "formValue";
            }

            public Object get(Object obj) throws ResourceException,
                    AuthorizationException {
                String key = "";

                // Both ICollection and ILocale are accepted. Any other object yields "" for both
                // value and name.
                if ( obj instanceof ICollection ) {
                    ICollection collection = (ICollection) obj;
                    return collection.getKey().toString();
                } else if ( obj instanceof ILocale ) {
                    ILocale locale = (ILocale) obj;
                    key = locale.getKey().toString();
                }

                return key;
            }
        };

        /*-- ------------------------------------
            Name corresponding to the above Value property
        -- ------------------------------------ */
        IGetObjectProperty prop_name = new IGetObjectProperty() {
            public String getName() {
                return "name";
            }

            public Object get(Object obj) throws ResourceException,
                    AuthorizationException {
                String name = "";

                if ( obj instanceof ICollection ) {
                    ICollection collection = (ICollection) obj;
                    name = collection.getName();
                } else if ( obj instanceof ILocale ) {
                    ILocale locale = (ILocale) obj;
                    name = locale.getName();
                }

                return name;
            }
        };

        /*-- ------------------------------------
           Selected
        -- ------------------------------------ */
        IGetObjectProperty prop_selected = new IGetObjectProperty() {
            public String getName() {
                return "selected";
            }

            public Object get(Object obj) throws ResourceException,
                    AuthorizationException {
                String value = "";
                // The same for every option until setSelected changes it, and null if it was never
                // set.
                value = m_Selected;
                return value;
            }
        };

        // The placeholder names "name", "formValue" and "selected" must match those used in the
        // option template.
        m_Gets = new IGetObjectProperty[] {
            prop_name,
            prop_value,
            prop_selected};

        return m_Gets;
    }
}
