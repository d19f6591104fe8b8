/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes.searching;

import java.io.Serializable;

/** Text in the item's name. */
public class NameCriterion implements ICriterion, Serializable {
    private final String expression;

    public NameCriterion(String expression, int parseMethod) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
