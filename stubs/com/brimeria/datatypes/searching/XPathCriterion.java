/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes.searching;

import java.io.Serializable;

/** An XPath evaluated on the XML fields and XML binary of an item; its text must hold the expression. */
public class XPathCriterion implements ICriterion, Serializable {
    private final String xpath;
    private final String expression;

    public XPathCriterion(String xpath, String expression, int operator, int parseMethod) {
        this.xpath = xpath;
        this.expression = expression;
    }

    public String getXPath() {
        return xpath;
    }

    public String getExpression() {
        return expression;
    }
}
