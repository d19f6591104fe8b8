/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.brimeria.client.servlets;

class DynamoMsPipelineServlet$1 {}
