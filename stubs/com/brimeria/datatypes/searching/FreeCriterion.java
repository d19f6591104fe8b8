/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes.searching;

import java.io.Serializable;

/** Text anywhere in the item: its names, fields and text binary. */
public class FreeCriterion implements ICriterion, Serializable {
    private final String expression;

    public FreeCriterion(String expression, int parseMethod) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
