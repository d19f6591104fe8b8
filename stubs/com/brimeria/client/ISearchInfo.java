/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

/** The terms of a search the server can run (see ItemSearch). */
public interface ISearchInfo {
}
