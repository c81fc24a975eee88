/*
 * An empty package-private class with no members or behavior.
 */
package com.callazo.green.core.trend;

class CMnetEnhancedTrendClosure {
}
