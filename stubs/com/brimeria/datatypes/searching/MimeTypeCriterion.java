/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes.searching;

import java.io.Serializable;

/** The MIME type of a binary item (a pattern of type and subtype, either of which may be a star). */
public class MimeTypeCriterion implements ICriterion, Serializable {
    private final String expression;

    public MimeTypeCriterion(String expression, int parseMethod) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
