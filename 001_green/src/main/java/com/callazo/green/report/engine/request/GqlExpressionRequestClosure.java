/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.callazo.green.report.engine.request;

class GqlExpressionRequestClosure {}
