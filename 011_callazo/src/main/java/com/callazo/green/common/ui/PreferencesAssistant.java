/*
 * Saves and restores Swing UI state in the java.util.prefs user node for the package of a given
 * class. Each key is an id string plus a fixed suffix, so a save and its matching restore must use
 * the same id and class. Restores default each key to the component's current value, so a key that
 * was never saved leaves that part of the component as it is. Window geometry, JFrame extended
 * state, a split-pane divider, a file chooser directory and a most-recently-used list each have
 * paired methods, alongside plain string and boolean helpers and removers for the same keys.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.WindowPlacementHelper;
import com.callazo.green.common.foundation.MostRecentlyUsedList;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSplitPane;

/**
 * <!--common.PreferencesAssistant-->
 * Facilitates user preferences, specifically the dimensions of a Window.
 */
public abstract class PreferencesAssistant {

    /**
     * Stores width and height, then delegates to savePosition, so one call writes all four keys
     * "<id> window width", "height", "x" and "y".
     */
    public static void saveSettings(final Window window, final String idName, final Class resourceClass) {
        final Dimension dimension = window.getSize();
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass); 

        userPreferences.putInt(idName + " window width", dimension.width);
        userPreferences.putInt(idName + " window height", dimension.height);
        savePosition(window, idName, resourceClass);
    }

    /**
     * Writes only the location, for callers that should not persist size; removePosition deletes
     * the same two keys.
     */
    public static void savePosition(final Window window, final String idName, final Class resourceClass) {
        final Point p = window.getLocation();
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);

        userPreferences.putInt(idName + " window x", p.x);
        userPreferences.putInt(idName + " window y", p.y);
    }

    public static void saveSettings(final JFrame frame, final String idName, final Class resourceClass) {
        // don't overwrite saved settings if window is minimized
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
            return;
        }
        // The cast picks the Window overload; without it the call would resolve back to this
        // JFrame overload.
        saveSettings((Window)frame, idName, resourceClass);
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        if (frame.getExtendedState() != Frame.ICONIFIED) {
            userPreferences.putInt(idName + "-extended-state", frame.getExtendedState());
        }
    }

    /**
     * Every key defaults to the window's present value: if only "x" was stored as 50, the window
     * moves to x=50 and keeps its current y, width and height.
     */
    public static void restoreSettings(final Window window, final String idName, final Class resourceClass) {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);

        final int x = userPreferences.getInt(idName + " window x", window.getLocation().x);
        final int y = userPreferences.getInt(idName + " window y", window.getLocation().y);
        final int width = userPreferences.getInt(idName + " window width", window.getSize().width);
        final int height = userPreferences.getInt(idName + " window height", window.getSize().height);

        window.setLocation(x, y);
        window.setSize(width, height);
        // Location and size are set first so the helper receives the restored bounds, not the old
        // ones.
        WindowPlacementHelper.positionWindowInVisibleRange(window, false);
    }

    /**
     * Geometry is restored before the extended state; a missing state key defaults to the frame's
     * current state.
     */
    public static void restoreSettings(final JFrame frame, final String idName, final Class resourceClass) {
        restoreSettings((Window)frame, idName, resourceClass);
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        final int state = userPreferences.getInt(idName + "-extended-state", frame.getExtendedState());
        // don't restore to minimized
        if ((state & Frame.ICONIFIED) == 0) {
            frame.setExtendedState(state);
        }
    }

    public static void saveSettings(final JSplitPane splitter, final String idName, final Class resourceClass)  {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        userPreferences.putInt(idName + " divider location", splitter.getDividerLocation());
    }

    /**
     * A missing key keeps the splitter's current divider location.
     */
    public static void restoreSettings(final JSplitPane splitter, final String idName, final Class resourceClass) {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        final int location = userPreferences.getInt(idName + " divider location", splitter.getDividerLocation());
        splitter.setDividerLocation(location);
    }

    /**
     * The flag picks the chooser's current directory when true and the selected file's path when
     * false. The canonical path is stored only if there is one and it is resolved without an
     * IOException; otherwise the old value is kept.
     */
    public static void saveSettings(final JFileChooser fileChooser, final String idName, final Class resourceClass, final boolean saveCurrentDirectoryVsSelectedFilesParent) {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);

        String additionPath = null;
        try {
        if (saveCurrentDirectoryVsSelectedFilesParent) {
            additionPath = fileChooser.getCurrentDirectory().getCanonicalPath();
        } else if (fileChooser.getSelectedFile() != null) {
            additionPath = fileChooser.getSelectedFile().getCanonicalPath();
        }
        } catch (IOException ignored) {}
        // additionPath stays null when there is no selected file or getCanonicalPath throws, so
        // nothing is written in either case.
        if (additionPath != null) {
            userPreferences.put(idName + " directory name", additionPath);
        }
    }

    /**
     * Only a stored path moves the chooser; with no key its current directory is untouched.
     */
    public static void restoreSettings(final JFileChooser fileChooser, final String idName, final Class resourceClass) {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        final String lastDirectory = userPreferences.get(idName + " directory name", null);
        if (lastDirectory != null) {
            fileChooser.setCurrentDirectory(new File(lastDirectory));
        }
    }

    /**
     * Writes the count under "<id> numberOfFiles" and each entry under "<id> file0" to "file<n-1>"
     * in the list's index order. Entries from an earlier, longer list stay stored but are never
     * read, because restore stops at the count.
     */
    public static void saveSettings(final MostRecentlyUsedList mostRecentlyUsed, final String idName, final Class resourceClass) {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        
        final int size = mostRecentlyUsed.getSize();
        userPreferences.putInt(idName + " numberOfFiles", size);
        for (int i=0; i < size; i++) {
            final String name = mostRecentlyUsed.get(i);
            userPreferences.put(idName + " file" + i, name);
        }
    }

    /**
     * The key is the setting name as given, with no id prefix or suffix.
     */
    public static void saveSetting(final String settingName, final String value, final Class preferenceClass){
        final Preferences userPreferences = Preferences.userNodeForPackage(preferenceClass);
        userPreferences.put(settingName, value);
    }

    public static String getSetting(final String settingName, final String defaultValue, final Class preferenceClass){
        final Preferences userPreferences = Preferences.userNodeForPackage(preferenceClass);
        return userPreferences.get(settingName, defaultValue);
    }

    /**
     * Stored as the string "true" or "false"; a null value throws NullPointerException at
     * toString.
     */
    public static void saveBoolean(final String settingName, final Boolean  value, final Class preferenceClass){
        PreferencesAssistant.saveSetting(settingName, value.toString(), preferenceClass);
    }

    /**
     * parseBoolean ignores case and returns false for anything but "true", so a non-boolean string
     * under this key reads as false. The default must be non-null.
     */
    public static Boolean getBoolean(final String settingName, final Boolean defaultValue, final Class preferenceClass){
        final String stringValue = PreferencesAssistant.getSetting(settingName, defaultValue.toString(), preferenceClass);
        return Boolean.parseBoolean(stringValue);
    }

    /**
     * Walks from the highest index down, so with a count of 3 it adds file2, then file1, then
     * file0 last. A missing count gives 0 and adds nothing. A missing entry adds an empty string.
     */
    public static void restoreSettings(final MostRecentlyUsedList mostRecentlyUsed, final String idName, final Class resourceClass) {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        
        final int size = userPreferences.getInt(idName + " numberOfFiles", 0);
        for (int i=size-1; i >= 0; i--) {
            final String name = userPreferences.get(idName + " file" + i, "");
            mostRecentlyUsed.addFilePath(name);
        }
    }

    public static void removeSetting(final String settingName, final Class resourceClass){
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        userPreferences.remove(settingName);
    }

    /**
     * Mirrors saveSettings(Window): size keys here, position keys via removePosition. The
     * "-extended-state" key is not touched.
     */
    public static void removeSettings(final String idName, final Class resourceClass) {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        userPreferences.remove(idName + " window width");
        userPreferences.remove(idName + " window height");
        removePosition(idName, resourceClass);
    }

    public static void removePosition(final String idName, final Class resourceClass) {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);
        userPreferences.remove(idName + " window x");
        userPreferences.remove(idName + " window y");
    }

    /**
     * The indices removed come from the in-memory list's size, not from the stored count. With 2
     * entries in memory and 5 stored, file2 to file4 remain.
     */
    public static void removeSettings(final MostRecentlyUsedList mostRecentlyUsed, final String idName, final Class resourceClass) {
        final Preferences userPreferences = Preferences.userNodeForPackage(resourceClass);

        final int size = mostRecentlyUsed.getSize();
        userPreferences.remove(idName + " numberOfFiles");
        for (int i=0; i < size; i++) {
            userPreferences.remove(idName + " file" + i);
        }
    }
}
