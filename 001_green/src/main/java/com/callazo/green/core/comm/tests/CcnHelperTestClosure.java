/*
 * Empty package-private class with no members or behaviour.
 */
package com.callazo.green.core.comm.tests;

class CcnHelperTestClosure {}
