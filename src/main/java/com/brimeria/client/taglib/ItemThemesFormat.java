/*
 * Supplies the named value getters used to render theme entries. Each getter casts its argument to
 * ITheme. The getters report the field name, the theme text, the weight and a scope label. An
 * "iteration" getter hands the theme back to the owning tag. Each call builds the set anew and
 * stores it in m_Gets.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.ITheme;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * class designed to contain placeholder definition for ItemThemesTag tag
 */
public class ItemThemesFormat extends MsFormat {
    IGetObjectProperty[] m_Gets = null;
    private ItemThemesTag m_tag;

    public ItemThemesFormat(String thePattern, ItemThemesTag theTag) {
        super(thePattern);
        m_tag = theTag;
    }

    public IGetObjectProperty[] getPlaceHolderDefinition() {

        IGetObjectProperty partFieldNamePlaceHolder = new IGetObjectProperty() {
            public String getName() {
                return "fieldname";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                IFieldDef fd = ((ITheme) obj).getFieldDefinition();
                // A free-text theme may have no field definition, and then an empty string is
                // returned instead of a null value.
                return fd == null ? "" : fd.getFullName();
            }
        };

        IGetObjectProperty partThemePlaceHolder = new IGetObjectProperty() {
            public String getName() {
                return "themeString";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return ((ITheme) obj).getTheme();
            }
        };

        IGetObjectProperty partWeightPlaceHolder = new IGetObjectProperty() {
            public String getName() {
                return "weight";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                // Converted to text with String.valueOf, so a weight of 5 becomes "5".
                return String.valueOf(((ITheme) obj).getWeight());
            }
        };

        IGetObjectProperty partParentsPlaceHolder = new IGetObjectProperty() {
            public String getName() {
                return "iteration";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                // Uses the tag passed to the constructor, so rendering this getter depends on that
                // tag's processDefaultIterationBody.
                return m_tag.processDefaultIterationBody((ITheme) obj);
            }
        };

        IGetObjectProperty partThemeScopePlaceHolder = new IGetObjectProperty() {
            public String getName() {
                return "themeScope";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                // scope 2 is a field theme, 1 a name theme, anything else a free theme
                int scope = ((ITheme) obj).getScope();
                if (scope == 2) {
                    return "Field Theme";
                } else if (scope == 1) {
                    return "Name Theme";
                } else {
                    return "Free Theme";
                }
            }
        };

        // The getters appear here in the order they are listed.
        m_Gets = new IGetObjectProperty[]{
                partFieldNamePlaceHolder, partThemePlaceHolder,
                partWeightPlaceHolder, partParentsPlaceHolder,
                partThemeScopePlaceHolder
        };
        return m_Gets;
    }
}
