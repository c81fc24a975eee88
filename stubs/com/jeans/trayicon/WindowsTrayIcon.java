// Stand-in for com.jeans.trayicon.WindowsTrayIcon (a Windows-only tray icon library that no
// registry serves), not the real thing: the called members, done with java.awt.SystemTray.
package com.jeans.trayicon;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;

public class WindowsTrayIcon
{
    private final TrayIcon icon;
    private boolean shown = false;

    /**
     * Does nothing here; the real class initializes its native Windows library.
     */
    public static void initTrayIcon(String appName)
    {
    }

    public static void cleanUp()
    {
    }

    public WindowsTrayIcon(Image image, int width, int height)
    {
        icon = new TrayIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    public void setPopup(TrayIconPopup popup)
    {
        icon.setPopupMenu(popup.toPopupMenu());
    }

    public void addActionListener(ActionListener listener)
    {
        icon.addActionListener(listener);
    }

    public void setToolTipText(String text)
    {
        icon.setToolTip(text);
    }

    /** Shows or hides the icon where the desktop has a system tray; elsewhere it stays hidden. */
    public void setVisible(boolean visible)
    {
        if (!SystemTray.isSupported() || visible == shown)
            return;
        try
        {
            if (visible)
                SystemTray.getSystemTray().add(icon);
            else
                SystemTray.getSystemTray().remove(icon);
            shown = visible;
        }
        catch (AWTException e)
        {
            shown = false;
        }
    }
}
