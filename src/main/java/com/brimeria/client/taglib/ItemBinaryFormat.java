/*
 * Defines the single update placeholder for binary item markup. Its value is the tag's update part
 * while the tag is in preview, and an empty string otherwise.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

public class ItemBinaryFormat extends MsFormat {
    
    private ItemBinaryTag m_tag;
    public ItemBinaryFormat(String thePattern,ItemBinaryTag tag) {
        super (thePattern);
        m_tag=tag;
    }
    public IGetObjectProperty[] getPlaceHolderDefinition() {
         IGetObjectProperty prop_update = new IGetObjectProperty() {
            public String getName() {
                return "update";
            }
            public Object get(Object o) throws ResourceException, AuthorizationException  {
                // The preview check runs on every get, so the same format follows the tag's
                // current mode.
                if (m_tag.isPreview()) {
                    return m_tag.getPart("update");
                } else {
                    return "";
                }
            }
        };	
        IGetObjectProperty[] m_Gets={prop_update
                };
        return m_Gets;
    }
}
