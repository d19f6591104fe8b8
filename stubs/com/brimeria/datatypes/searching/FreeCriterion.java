/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes.searching;

import java.io.Serializable;

/** Text anywhere in the item: its names, comment and fields, and its binary when a MimeTypeCriterion of the search matches its type. */
public class FreeCriterion implements ICriterion, Serializable {
    private final String expression;

    public FreeCriterion(String expression, int parseMethod) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
