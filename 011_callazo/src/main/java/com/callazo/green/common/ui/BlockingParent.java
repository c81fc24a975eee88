/*
 * Owner window that exposes its window and icon and toggles blocking.
 */
package com.callazo.green.common.ui;

import java.awt.Image;
import java.awt.Window;

public interface BlockingParent
{
    public Window getWindow();

    public Image getIconImage();

    public void block(boolean block);


}
