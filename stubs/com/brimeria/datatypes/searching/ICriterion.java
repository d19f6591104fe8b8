/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes.searching;

/** A condition on the text of an item that a search asks for. */
public interface ICriterion {
    /** The words or phrase looked for. */
    String getExpression();
}
