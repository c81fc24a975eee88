/*
 * Names the two button transitions that are passed along with a virtual key code.
 */
package com.callazo.green.virtualbacview.comm;

public interface BacviewButton
{
    public enum BUTTON_EVENT_TYPE
    {
        Pressed,
        Released
    }
}
