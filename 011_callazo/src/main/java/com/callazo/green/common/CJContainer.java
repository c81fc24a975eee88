/*
 * Abstract, empty base type with no members.
 */
package com.callazo.green.common;

public abstract class CJContainer {
}
