/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.LocaleKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

public interface ILocale {
    LocaleKey getKey();

    String getName() throws AuthorizationException, ResourceException;
}
