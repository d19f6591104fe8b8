/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

/** A workflow status of a type. */
public interface ITypeStatus {
}
