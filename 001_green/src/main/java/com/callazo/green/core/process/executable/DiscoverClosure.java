/*
 * Declares an empty package-private class named DiscoverClosure, with no fields or methods.
 */
package com.callazo.green.core.process.executable;

class DiscoverClosure {}
