/*
 * Supplies two placeholders for the itemIndexes templates, both read from the owning
 * ItemIndexesTag. They ignore the object being formatted, so they work equally in envelopes
 * formatted with an empty string. filterKey gives the name of the hidden form element and
 * filterValue gives the tag's index names.
 */
package com.brimeria.client.taglib;

public class ItemIndexesFormat extends MsFormat {
    // Tag object
    private ItemIndexesTag m_tag;

    public ItemIndexesFormat(String theTemplate, ItemIndexesTag tag) {
        super(theTemplate);
        m_tag = tag;
    }

    /**
     * Overrides MsFormat.getPlaceHolderDefinition to return the IGetObjectProperty
     * objects that define how to map place-holders to values of this object.
     */
    public IGetObjectProperty[] getPlaceHolderDefinition() {
        // %filterKey%
        IGetObjectProperty filterKey = new IGetObjectProperty() {
            public String getName() {
                return "filterKey";
            }

            public Object get(Object o) {
                // Reads from the tag at format time, so the result reflects the tag's state at
                // that moment, not at construction.
                return m_tag.getHiddenFormElementName();
            }
        };
        // %filterValue%
        IGetObjectProperty filterValue = new IGetObjectProperty() {
            public String getName() {
                return "filterValue";
            }

            public Object get(Object o) {
                return m_tag.getIndexNames();
            }
        };
                        return new IGetObjectProperty[] { filterKey,
                                          filterValue
                         };
    }
}
