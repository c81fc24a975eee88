/*
 * Reports whether the Control, Shift or Alt modifier key is held.
 */
package com.callazo.green.common.ui;

public interface KeyStateManager {
    public boolean isControlKeyPressed();
    public boolean isShiftKeyPressed();
    public boolean isAltKeyPressed();
}
