/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.callazo.green.core.database;

class CoreDBClosure {}
