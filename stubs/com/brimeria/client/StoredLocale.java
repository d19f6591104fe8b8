/* Stand-in for the content server: a locale record. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.LocaleKey;

public class StoredLocale implements ILocale {
    final LocaleKey key;
    final String name;

    StoredLocale(int id, String name) {
        this.key = new LocaleKey(id);
        this.name = name;
    }

    public LocaleKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
