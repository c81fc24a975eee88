/*
 * Manages a single Windows system tray icon through static state. init must run first and only
 * succeeds on Windows; until then setupTrayIcon does nothing and trayIcon stays null, and the
 * visibility and tooltip setters skip a null icon. Clicking the icon or choosing Show hands work
 * to the Swing event thread to show and restore the given frame. cleanup hides the icon and
 * releases the tray library.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.core.main.Core;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class SystemTrayManager
{
    private static final String appName = "CJCoreWindow";
    /**
     * True only between a successful init on Windows and cleanup; it guards both setupTrayIcon and
     * cleanup.
     */
    private static boolean inited = false;
    private static WindowsTrayIcon trayIcon;

    public static void init()
    {
        if ( Core.isOsWindows() )
        {
            WindowsTrayIcon.initTrayIcon(appName);
            inited = true;
        }
    }

    public static void cleanup()
    {
        if (inited)
        {
            // The icon is hidden before the library is cleaned up.
            if (trayIcon != null) trayIcon.setVisible(false);
            WindowsTrayIcon.cleanUp();
            inited = false;
        }
    }

    public static boolean isInited()
    {
        return inited;
    }

    /**
     * Does nothing unless init has run on Windows; the icon image and its width and height come
     * from SERVER_SMALL_ICON.
     */
    public static void setupTrayIcon(final Frame frame) throws Exception
    {
        if (inited)
        {
            ImageIcon icon = Icons.SERVER_SMALL_ICON.getIcon();
            trayIcon = new WindowsTrayIcon(
                                  icon.getImage(),
                                  icon.getIconWidth(),
                                  icon.getIconHeight());

            trayIcon.setPopup(makePopupMenu(frame));
            trayIcon.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Swing frames are changed only on the event thread, so the restore is queued
                    // with invokeLater.
                    SwingUtilities.invokeLater(new Runnable () { public void run()
                    {
                        frame.setVisible(true);
                        frame.setState(Frame.NORMAL);  // unminimize if necessary
                    }});
                }
            });
        }
    }

    public static void setTrayIconVisible(boolean visible)
    {
        if (trayIcon != null)
            trayIcon.setVisible(visible);
    }

    public static void setTrayIconToolTip(String text)
    {
        if (trayIcon != null)
            trayIcon.setToolTipText(text);
    }

    private static TrayIconPopup makePopupMenu(final Frame frame)
    {
        final TrayIconPopupSimpleItem showItem = new TrayIconPopupSimpleItem("&Show");
        // Marked as the menu's default item.
        showItem.setDefault(true);
        showItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                SwingUtilities.invokeLater( new Runnable () { public void run()
                {
                    frame.setVisible(true);
                    frame.setState(Frame.NORMAL);  // unminimize if necessary
                }}
                );
            }
        });

        TrayIconPopup popup = new TrayIconPopup();
        popup.addMenuItem(showItem);

        return popup;
    }
}
