/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A size-bounded cache that drops the least recently used entry. */
public class SerializableObjectCache implements Serializable {
    private final LinkedHashMap map;

    public SerializableObjectCache(final int size) {
        map = new LinkedHashMap(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > size;
            }
        };
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }
}
