/*
 * An empty package-private class that declares no members beyond its implicit constructor.
 */
package com.callazo.green.core.data;

class CoreNodeUtilityClosure {
}
