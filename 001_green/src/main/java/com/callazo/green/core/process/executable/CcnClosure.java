/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.callazo.green.core.process.executable;

class CcnClosure {}
