/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

public interface IType {
    TypeKey getKey() throws AuthorizationException, ResourceException;

    String getName() throws AuthorizationException, ResourceException;

    /** The type this one derives from; a root type is its own parent. */
    IType getParent() throws AuthorizationException, ResourceException;

    boolean isBinary() throws AuthorizationException, ResourceException;

    /** The MIME type of a binary type's content; null for other types. */
    String getMediaType() throws AuthorizationException, ResourceException;

    boolean isLinkable() throws AuthorizationException, ResourceException;

    boolean isFreelyAttachable() throws AuthorizationException, ResourceException;

    IAttachPoint[] getAttachPoints() throws AuthorizationException, ResourceException;

    ISite getSite() throws AuthorizationException, ResourceException;

    ILocale getDefaultLocale() throws AuthorizationException, ResourceException;

    /** The types of item that items of this type may relate to. */
    IType[] getRelatedTypes() throws AuthorizationException, ResourceException;

    /** The types of item that items of this type may hold inline. */
    IType[] getInlineTypes() throws AuthorizationException, ResourceException;

    /** All stored items of this type, in stored order. */
    IItem[] getAllItems() throws AuthorizationException, ResourceException;

    /** The definitions of the type's fields, in the order the type lists them. */
    IFieldDef[] getFieldDefinitions() throws AuthorizationException, ResourceException;
}
