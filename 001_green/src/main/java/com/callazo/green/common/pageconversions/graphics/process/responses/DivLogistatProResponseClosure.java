/*
 * Declares an empty package-private class with no members.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses;

class DivLogistatProResponseClosure {}
