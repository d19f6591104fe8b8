/*
 * Supplies the named value getters used to fill an item tag's pattern. Every getter except
 * fullname ignores the object passed in. Eleven of them hand their own name to the mediator's
 * evaluateColleague and return its result. The rest read mediator attributes, return fixed form
 * keys, or look up a verb phrase. Since almost every value comes from the mediator given at
 * construction, that mediator must be set before any getter runs.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * class designed to contain placeholder definition for ItemTag tag
 */
public class ItemTagFormat extends MsFormat {
    IGetObjectProperty[] m_Gets = null;
    private int m_mode;
    private IItem m_item = null;
    private TagMediatorImpl m_mediator = null;

    /**
     * The pattern goes to MsFormat. The mediator is kept for the getters built later. theMode is
     * stored, but no getter here reads it.
     */
    public ItemTagFormat(String thePattern, int theMode, TagMediatorImpl mediator) {
        super(thePattern);
        m_mode = theMode;
        m_mediator = mediator;
    }

    /**
     * Creates a fresh set of anonymous getters on every call. It stores them in m_Gets, replacing
     * any earlier array, and returns that same array.
     */
    public IGetObjectProperty[] getPlaceHolderDefinition() {

        IGetObjectProperty colleagueFields = new IGetObjectProperty() {
            public String getName() {
                return "itemFields";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                // The key is written out here rather than taken from getName(), but the two are
                // the same string, so this acts like the other colleague getters.
                return m_mediator.evaluateColleague("itemFields");
            }
        };

        IGetObjectProperty colleagueMetadata = new IGetObjectProperty() {
            public String getName() {
                return "itemMetadata";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                // Uses getName() as the colleague key, so this getter's name and the key it
                // evaluates cannot drift apart. The colleague getters that follow work the same
                // way.
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueInlines = new IGetObjectProperty() {
            public String getName() {
                return "itemInlines";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueAttachpoints = new IGetObjectProperty() {
            public String getName() {
                return "itemAttachPoints";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueRelations = new IGetObjectProperty() {
            public String getName() {
                return "itemRelations";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueTranslations = new IGetObjectProperty() {
            public String getName() {
                return "itemTranslations";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueAuditDescription = new IGetObjectProperty() {
            public String getName() {
                return "itemAuditDescription";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueBinary = new IGetObjectProperty() {
            public String getName() {
                return "itemBinary";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueBinaryPreview = new IGetObjectProperty() {
            public String getName() {
                return "itemBinaryPreview";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueHistory = new IGetObjectProperty() {
            public String getName() {
                return "itemHistory";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty colleagueIndexes = new IGetObjectProperty() {
            public String getName() {
                return "itemIndexes";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException, JspException {
                return m_mediator.evaluateColleague(getName());
            }
        };

        IGetObjectProperty itemFullName = new IGetObjectProperty() {
            public String getName() {
                return "fullname";
            }

            // This is the only getter that reads its argument. The argument must be an IItem, or
            // the cast throws ClassCastException before getFullName is reached.
            public Object get(Object obj) throws ResourceException, AuthorizationException {
                IItem item = (IItem) obj;
                return item.getFullName();
            }
        };

        IGetObjectProperty targetAttribute = new IGetObjectProperty() {
            public String getName() {
                return "target";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException {
                return m_mediator.getTarget();
            }
        };

        IGetObjectProperty saveValueAttribute = new IGetObjectProperty() {
            public String getName() {
                return "saveValue";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException {
                return m_mediator.getSaveValue();
            }
        };


        IGetObjectProperty cancelValueAttribute = new IGetObjectProperty() {
            public String getName() {
                return "cancelValue";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException {
                return m_mediator.getCancelValue();
            }
        };

        IGetObjectProperty formEncoding = new IGetObjectProperty() {
            public String getName() {
                return "enctype";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException {
                // return the form encoding set on the actual tag
                if (m_mediator instanceof ItemTag) return ((ItemTag) m_mediator).getFormEncoding();
                // A mediator that is not an ItemTag has no form encoding to report, so the value
                // is an empty string rather than null.
                return "";
            }
        };

        IGetObjectProperty submitKey = new IGetObjectProperty() {
            public String getName() {
                return "submitKey";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException {
                // A fixed string with no mediator lookup, so every item tag rendered through this
                // format uses the same submit key. The cancel key below is fixed the same way.
                return "itemTagSubmit";
            }
        };

        IGetObjectProperty cancelKey = new IGetObjectProperty() {
            public String getName() {
                return "cancelKey";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException {
                return "itemTagCancel";
            }
        };

        IGetObjectProperty verbPresentParticiple = new IGetObjectProperty() {
            public String getName() {
                return "verbPresentParticiple";
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException {
                // The lookup key joins a fixed prefix and the mediator's current verb. A verb of
                // "edit", for example, gives "presentParticiple.edit", which is then looked up in
                // the "item" part.
                return m_mediator.getPart("item", "presentParticiple." + m_mediator.getVerb());
            }
        };

        // The getters appear here in the order they are listed, starting with the eleven colleague
        // getters. A caller that walks the array by position relies on this order.
        m_Gets = new IGetObjectProperty[]{
                colleagueFields, colleagueMetadata, colleagueInlines,
                colleagueAttachpoints, colleagueRelations, colleagueTranslations,
                colleagueAuditDescription, colleagueBinary, colleagueBinaryPreview,
                colleagueHistory, colleagueIndexes, itemFullName, targetAttribute,
                saveValueAttribute, cancelValueAttribute,
                formEncoding, submitKey, cancelKey,
                verbPresentParticiple
        };

        return m_Gets;
    }

}
