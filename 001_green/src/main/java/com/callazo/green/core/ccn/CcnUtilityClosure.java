/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.callazo.green.core.ccn;

class CcnUtilityClosure
{
}
