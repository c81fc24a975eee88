/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.callazo.green.core.data;

class CoreSiteNodeClosure {
}
