/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.callazo.green.common;

class CJSystemClosure {
}
