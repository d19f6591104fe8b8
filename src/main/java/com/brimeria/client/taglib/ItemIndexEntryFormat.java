/*
 * Resolves the placeholders of the itemIndexEntry templates while ItemIndexEntryTag renders one
 * index. indexName, formKey and multiple read the tag's current index and ignore the object passed
 * in. formValue, selected and indexValue cast that object to ValidIndexValue, so they only suit
 * per-value templates. When the parent tag's mediator is an ISiteTagMediator (search mode),
 * several placeholders switch behaviour: values are keyed by id, every value is multi-select, and
 * nothing is pre-selected.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IIndex;
import com.brimeria.datatypes.ValidIndexValue;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

public class ItemIndexEntryFormat extends MsFormat {

    // tag object.
    private ItemIndexEntryTag m_tag;
    private String template;

    public ItemIndexEntryFormat(String theTemplate, ItemIndexEntryTag tag) {

        super(theTemplate);
        template = theTemplate;
        m_tag = tag;
    }

    /**
     * Overrides MsFormat.getPlaceHolderDefinition to return the IGetObjectProperty
     * objects that define how to map place-holders to values that change as this object
     * iterates over its values.
     */
    public IGetObjectProperty[] getPlaceHolderDefinition() {
        // %indexName%
        IGetObjectProperty indexName = new IGetObjectProperty() {
            public String getName() {
                return "indexName";
            }

            public Object get(Object o) throws ResourceException, AuthorizationException {
                // Reads the index from the tag at call time, so the result follows whichever index
                // the parent tag is on.
                IIndex index = m_tag.getCurrentIndex();
                return index.getName();
            }
        };
        //%formKey%
        IGetObjectProperty formKey = new IGetObjectProperty() {
            public String getName() {
                return "formKey";
            }

            public Object get(Object o) throws AuthorizationException, ResourceException {
                IIndex index = m_tag.getCurrentIndex();
                // Builds the request parameter name that ItemIndexEntryTag.processSubmission reads
                // back; a key whose toString is "7" gives "item_index_7".
                return "item_index_" + index.getKey().toString();
            }
        };

        //%multiple%
        IGetObjectProperty multiple = new IGetObjectProperty() {
            public String getName() {
                return "multiple";
            }

            public Object get(Object o) throws ResourceException, AuthorizationException {
                ItemIndexEntryTag tag = m_tag;
                // The configured "multiple" markup text, returned whenever multi-selection
                // applies.
                String s = Defaults.getPart("itemIndexEntry", "multiple");

                // if we are in the search mode, then multiple is
                // returned as "multiple".
                if (m_tag.getParentTag().getMediator() instanceof ISiteTagMediator) {
                    return s;
                }

                IIndex index = m_tag.getCurrentIndex();
                // if allow Multi select, return "multiple".
                if (index.allowsMultiSelect()) {
                    return s;
                } else {
                    return "";
                }
            }
        };
        //%formValue%
        IGetObjectProperty formValue = new IGetObjectProperty() {
            public String getName() {
                return "formValue";
            }

            public Object get(Object o) {
                // The cast fails for any object that is not a ValidIndexValue, including the empty
                // string used when envelopes are formatted.
                ValidIndexValue index = (ValidIndexValue) o;
                // if we are in the search mode...
                if (m_tag.getParentTag().getMediator() instanceof ISiteTagMediator) {
                    // then we want the id.
                    return index.validIndexValueKey.toString();
                }
                // Outside search mode the form submits the value text itself, which
                // processSubmission stores as the index value.
                return index.validValue;
            }
        };

        // %selected%
        IGetObjectProperty selected = new IGetObjectProperty() {
            public String getName() {
                return "selected";
            }

            public Object get(Object o) {
                // if we are in the search mode...
                if (m_tag.getParentTag().getMediator() instanceof ISiteTagMediator) {
                    // never pre-set index value for search template.
                    return "";
                }

                ValidIndexValue index = (ValidIndexValue) o;
                IIndex currIndex = m_tag.getCurrentIndex();

                ItemIndexEntryTag tag = m_tag;
                // The configured marker text emitted for a value that counts as selected.
                String s = Defaults.getPart("itemIndexEntry", "indexValueSelected");

                try {
                    // Selection comes from the item's current values, or from the value's default
                    // flag when the item has none.
                    boolean b = m_tag.isValidIndexValueSelected(currIndex, index);

                    return b ? s : "";
                } catch (JspException jspe) {
                    // A failed check renders as not selected instead of aborting the whole output.
                    return "";
                }
            }
        };

        // %indexValue%
        IGetObjectProperty indexValue = new IGetObjectProperty() {
            public String getName() {
                return "indexValue";
            }
            public Object get(Object o) {
                                ValidIndexValue index = (ValidIndexValue) o;
                // Always the display text, even in search mode where formValue carries the key.
                return index.validValue;
            }
        };

        // The array order is the order of definition; each call creates fresh readers bound to
        // m_tag.
        return new IGetObjectProperty[] { indexName, formKey,
                                          multiple, formValue,
                                          selected, indexValue };
    }
}
