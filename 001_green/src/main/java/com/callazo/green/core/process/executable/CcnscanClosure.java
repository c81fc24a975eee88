/*
 * Empty package-private class declaring no fields or methods.
 */
package com.callazo.green.core.process.executable;

class CcnscanClosure
{
}
