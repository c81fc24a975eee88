/*
 * Declares an empty package-private class with no members.
 */
package com.callazo.green.core.proxy.library;

class ComponentTypeClosure {}
