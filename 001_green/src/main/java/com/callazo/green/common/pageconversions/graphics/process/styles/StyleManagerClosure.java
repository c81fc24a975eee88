/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

class StyleManagerClosure {
}
