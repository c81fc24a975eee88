/*
 * Declares a package-private class that has no members.
 */
package com.callazo.green.xeikon;

class JDOMHelperClosure {
}
