/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.callazo.green.virtualbacview.foundation.event;

public class KeyEventEngine {
}
