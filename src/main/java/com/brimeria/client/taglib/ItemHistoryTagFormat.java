/*
 * Formats item version history through an MsFormat template by mapping five placeholder names to
 * readers of an ItemVersionData record. getPlaceHolderDefinition builds one anonymous
 * IGetObjectProperty per placeholder. Each one casts the object it is given to ItemVersionData, so
 * formatting any other type raises ClassCastException. The constructor stores the mode and the
 * owning history tag.
 */
package com.brimeria.client.taglib;

import com.brimeria.datatypes.ItemVersionData;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.Locale;

public class ItemHistoryTagFormat extends MsFormat {

    private int m_mode;
    /**
     * Holds the array from the latest getPlaceHolderDefinition call; it stays null until that
     * method runs.
     */
    private IGetObjectProperty m_Gets[] = null;

    private Locale locale;
    /**
     * May be null; the constructor checks for that before going through it to the page context.
     */
    private ItemHistoryTag m_historyTag = null;

    public ItemHistoryTagFormat(String thePattern, int theMode, ItemHistoryTag historyTag) {
        super( thePattern);
       m_mode = theMode;
       m_historyTag = historyTag;
       // The request locale can only be reached through a tag, so with a null tag the lookup is
       // skipped.
       if (m_historyTag != null) {
           m_historyTag.getPageContext().getRequest().getLocale();
       }
    }
    /**
     * The abstract method defined in MsFormat which we are overriding.
     * @return IGetObjectProperty[]
     * @see MsFormat#getPlaceHolderDefinition()
     */
    public IGetObjectProperty[] getPlaceHolderDefinition() {

        IGetObjectProperty authorName = new IGetObjectProperty() {
            public String getName() {
                return "authorName";
            }

            public Object get(Object o) throws ResourceException, AuthorizationException {
                ItemVersionData auditRecord = (ItemVersionData)o;
                // The author name is passed through as returned, with no null substitution, unlike
                // auditDesc below.
                return auditRecord.getAuthorName();
            }
        };

        IGetObjectProperty auditDesc = new IGetObjectProperty() {
            public String getName() {
                return "auditDesc";
            }

            public Object get(Object o) throws ResourceException, AuthorizationException {
                ItemVersionData auditRecord = (ItemVersionData)o;
                // A missing description resolves to text rather than null, so the placeholder
                // always yields a String.
                if (auditRecord.getAuditDescription() != null){
                    return auditRecord.getAuditDescription();
                } else {
                    // if the auditDesc is null,
                    // return empty string.
                    return "";
                }
            }
        };

        IGetObjectProperty version = new IGetObjectProperty() {
            public String getName() {
                return "version";
            }

            public Object get(Object o) throws ResourceException, AuthorizationException {
                ItemVersionData auditRecord = (ItemVersionData)o;
                // Version and revision are turned into text with String.valueOf, so a numeric
                // value appears in its plain decimal form.
                return String.valueOf(auditRecord.getVersion());
            }
        };


        IGetObjectProperty revision = new IGetObjectProperty() {
            public String getName() {
                return "revision";
            }

            public Object get(Object o) throws ResourceException, AuthorizationException {
                ItemVersionData auditRecord = (ItemVersionData)o;
                return String.valueOf(auditRecord.getRevision());
            }
        };

        IGetObjectProperty lastUpdateDate = new IGetObjectProperty() {
            public String getName() {
                return "lastUpdateDate";
            }

            public Object get(Object o) throws ResourceException, AuthorizationException {
                ItemVersionData auditRecord = (ItemVersionData)o;
                // The date goes back as its own object, unconverted; how it is printed is left to
                // the formatter.
                return auditRecord.getLastUpdateDate();
            }
        };


        // Every call builds new reader objects and a new array, replacing whatever m_Gets held
        // before.
        m_Gets = new IGetObjectProperty[] {
                                             authorName,
                                             auditDesc,
                                             version,
                                             revision,
                                             lastUpdateDate
        };
        return m_Gets;
    }



}
