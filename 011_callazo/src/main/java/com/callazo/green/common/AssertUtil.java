package com.callazo.green.common;

/**
 * An assert utility to stand in for standard java asserts.
 */
public class AssertUtil {
    /**
     * Asserts that a condition is true.
     * @param isTrue the value to test.
     */
    public static void assertTrue(Boolean isTrue) {
        // Passing a null Boolean throws NullPointerException on unboxing, not the assertion
        // message.
        if (!isTrue) {
            throw new RuntimeException("Assertion failed. Value is NOT true!");
        }
    }

    /**
     * Asserts a value is not null. Throws an exception of value is null.
     * @param value the value to assert against.
     */
    public static void assertNotNull(Object value) {
        assertNotNull("Assert not null failed.", value);
    }

    /**
     * Asserts a value is not null. Throws an exception (custom message) if value is null.
     * @param message the custom message for the exception.
     * @param value the value to assert.
     */
    public static void assertNotNull(String message, Object value) {
        if (value == null) {
            throw new RuntimeException(message);
        }
    }

    /**
     * Throws an exception if the values are not equal. Uses method == equality.
     * @param value1 the first value to test.
     * @param value2 the second value to test.
     */
    public static void assertEquals(int value1, int value2) {
        if (value1 != value2) {
            throw new RuntimeException("Assert equals failed. " + "Value1 = " + value1 + ", but Value2 = " + value2);
        }
    }

    /**
     * Throws an exception with a custom message if the 2 objects are not equal.
     * Uses .equals() method.
     * @param message the custom message for exception.
     * @param object1 the first object to test.
     * @param object2 the second object to test.
     */
    public static void assertEquals(String message, Object object1, Object object2) {
        // This is null-safe: two nulls count as equal, and a single null against a non-null value
        // fails.
        if ( (object1 != null && !object1.equals(object2)) || (object1 == null && object2 != null)) {
            throw new RuntimeException(message);
        }
    }
}
