/*
 * Declares an empty package-private class with no members.
 */
package com.callazo.green.report.engine;

class ContextClosure {
}
