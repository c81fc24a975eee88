package com.callazo.green.common.ui.earlyaccess;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Provides functionality for expiring an application.
 */
public class Expiration
{
    /**
     * A null expireTime means no expiry. Once past the date this shows a dialog and ends the whole
     * JVM with status 0.
     */
    public static void isStillValid(Component parent, Date expireTime)
    {
        if (null != expireTime)
        {
            // See if we are expired yet
            Calendar calendar = Calendar.getInstance();
            Date currentTime = calendar.getTime();

            if (currentTime.after(expireTime))
            {
                // we are expired, show dialog and exit
                showExpired(parent);
                System.out.println("License Expired!");
                System.exit(0);
            }

            // If not expired, see how many days until expiration
            // Notice that we must pass a parent component along for dialog position calculations.
            showDaysLeftUntilExpiration(parent, expireTime, 10);
        }
    }

    /**
     * Expiration method - shows user how many days left until license expiration.
     * Pass in date object for expiration.
     *
     * @param parent       - parent used for dialog position calculations
     * @param expireTime   - date of expiration
     * @param daysToNotify - number of days until showing message. Pass in -1 to always show message.
     */
    private static void showDaysLeftUntilExpiration(Component parent, Date expireTime, int daysToNotify)
    {
        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();

        long difference = expireTime.getTime() - currentTime.getTime();
        // Integer division truncates, e.g. 36 hours left gives 2160 minutes, which is 1 day.
        long minutes = (difference / (1000 * 60));
        long daysLeft = minutes / (24 * 60);  // Approximate
        // Less than one day is raised to 1, so the "tomorrow" text appears for any remaining time
        // under two days.
        if (daysLeft < 1)
        {
            daysLeft = 1;
        }

        System.out.println("License expires in " + daysLeft + " days.");
        // daysToNotify of -1 shows the message whatever the remaining time.
        if (daysLeft <= daysToNotify || daysToNotify == -1)
        {
            if (daysLeft == 1)
                JOptionPane.showMessageDialog(parent,
                        "This application's license will expire tomorrow. After today, you will no longer be able to run it.",
                        "Time-Limited Version",
                        JOptionPane.WARNING_MESSAGE);
            else
                JOptionPane.showMessageDialog(parent,
                        "This application's license will expire in " + daysLeft + " days. After that, you will no longer be able to run it.",
                        "Time-Limited Version",
                        JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Show dialog that lets user know that license expired.
     *
     * @param parent - parent used for dialog position calculations
     */
    private static void showExpired(Component parent)
    {
        JOptionPane.showMessageDialog(parent,
                "This application's license has expired.",
                "Time-Limited Version",
                JOptionPane.ERROR_MESSAGE);
    }

}
