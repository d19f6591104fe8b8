/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.io.Serializable;

/** Names a login session on the content server; its string form is "ctx:" and the session id. */
public class SecurityContextHandle implements Serializable {
    private static final String PREFIX = "ctx:";
    private final String sessionId;

    public SecurityContextHandle(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static SecurityContextHandle fromString(String text) {
        if (text == null || !text.startsWith(PREFIX) || text.length() == PREFIX.length())
            throw new IllegalArgumentException("Not a security context: " + text);
        return new SecurityContextHandle(text.substring(PREFIX.length()));
    }

    public boolean equals(Object other) {
        return other instanceof SecurityContextHandle && ((SecurityContextHandle) other).sessionId.equals(sessionId);
    }

    public int hashCode() {
        return sessionId.hashCode();
    }

    public String toString() {
        return PREFIX + sessionId;
    }
}
