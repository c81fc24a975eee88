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
 * Restore (save) GUI settings during initialize (dispose).
 */
public class PreferencesAssistant
{
    /**
     * @param window             - a window to save, such as a JFrame or a JDialog
     * @param settingsIdentifier - something unique about the window to include in the settings so multiple windows can be handled.
     * @param gui                - the class that owns the window (used for storing properties when using the Preferences class)
     */
    public static void saveSettings(Window window, String settingsIdentifier, Class gui)
    {
        // Writes the four window bounds under this node, one key per value, each prefixed by
        // settingsIdentifier, so two windows using the same identifier and owning class overwrite
        // each other.
        Point loc = window.getLocation();
        Dimension size = window.getSize();
        // The node is chosen by the package of gui, so every class in one package shares a single
        // namespace and only settingsIdentifier keeps their keys apart.
        Preferences prefs = Preferences.userNodeForPackage(gui);
        prefs.putInt(settingsIdentifier + " window x", loc.x);
        prefs.putInt(settingsIdentifier + " window y", loc.y);
        prefs.putInt(settingsIdentifier + " window width", size.width);
        prefs.putInt(settingsIdentifier + " window height", size.height);
    }

    /**
     * @param frame              - a frame to save
     * @param settingsIdentifier - something unique about the window to include in the settings so multiple windows can be handled.
     * @param gui                - the class that owns the window (used for storing properties when using the Preferences class)
     */
    public static void saveSettings(JFrame frame, String settingsIdentifier, Class gui)
    {
        // if the window is iconified, don't do anything
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
            // An iconified frame's location and size are not the ones worth bringing back, so
            // nothing at all is written and the previously saved values stay.
            return;
        }
        saveSettings((Window) frame, settingsIdentifier, gui);
        Preferences prefs = Preferences.userNodeForPackage(gui);
        // Always true here after the early return, so the extended state is written on every call
        // that reaches this point.
        if (frame.getExtendedState() != Frame.ICONIFIED) {
            prefs.putInt(settingsIdentifier + "-extended-state", frame.getExtendedState());
        }
    }

    /**
     * @param window             - a window to restore from, such as a JFrame or a JDialog
     * @param settingsIdentifier - something unique about the window to include in the settings so multiple windows can be handled.
     * @param gui                - the class that owns the window (used for storing properties when using the Preferences class)
     */
    public static void restoreSettings(Window window, String settingsIdentifier, Class gui)
    {
        Preferences prefs = Preferences.userNodeForPackage(gui);
        // Each missing key falls back to the window's current value, so a first run with nothing
        // saved leaves the bounds as they are.
        int x = prefs.getInt(settingsIdentifier + " window x", window.getLocation().x);
        int y = prefs.getInt(settingsIdentifier + " window y", window.getLocation().y);
        int width = prefs.getInt(settingsIdentifier + " window width", window.getSize().width);
        int height = prefs.getInt(settingsIdentifier + " window height", window.getSize().height);
        window.setLocation(x, y);
        window.setSize(width, height);
        // Runs after both setLocation and setSize, so it sees the final restored bounds, which may
        // belong to a screen layout that no longer exists.
        WindowPlacementHelper.positionWindowInVisibleRange(window, false);
    }

    /**
     * @param frame              - a frame to restore
     * @param settingsIdentifier - something unique about the window to include in the settings so multiple windows can be handled.
     * @param gui                - the class that owns the window (used for storing properties when using the Preferences class)
     */
    public static void restoreSettings(JFrame frame, String settingsIdentifier, Class gui)
    {
        // Bounds are restored first and the extended state second, so a maximized frame still
        // keeps its normal bounds underneath.
        restoreSettings((Window) frame, settingsIdentifier, gui);
        Preferences prefs = Preferences.userNodeForPackage(gui);
        int extendedState = prefs.getInt(settingsIdentifier + "-extended-state", frame.getExtendedState());
        // never restore the frame into the iconified state
        if ((extendedState & Frame.ICONIFIED) == 0) {
            // A saved iconified value is skipped so that the frame never opens minimized.
            frame.setExtendedState(extendedState);
        }
    }


    /**
     * Save the divider location of the splitter
     *
     * @param splitter           - the splitter to save.
     * @param settingsIdentifier - something unique about the splitter to include in the settings so multiple splitter settings can be handled.
     * @param gui                - the class that owns the window (used for storing properties when using the Preferences class)
     */
    public static void saveSettings(JSplitPane splitter, String settingsIdentifier, Class gui)
    {
        Preferences prefs = Preferences.userNodeForPackage(gui);
        // A single integer per splitter; it is stored exactly as getDividerLocation returns it.
        prefs.putInt(settingsIdentifier + " divider location", splitter.getDividerLocation());
    }

    /**
     * Restore the divider location of the splitter
     *
     * @param splitter           - the splitter to restore.
     * @param settingsIdentifier - something unique about the splitter to include in the settings so multiple splitter settings can be handled.
     * @param gui                - the class that owns the window (used for storing properties when using the Preferences class)
     */
    public static void restoreSettings(JSplitPane splitter, String settingsIdentifier, Class gui)
    {
        Preferences prefs = Preferences.userNodeForPackage(gui);
        // With no saved value the current location is passed back in, so the divider stays where
        // it already is.
        int loc = prefs.getInt(settingsIdentifier + " divider location", splitter.getDividerLocation());
        splitter.setDividerLocation(loc);
    }

    /**
     * @param fileChooser                             - JFileChooser
     * @param settingsIdentifier                      - something unique about the window to include in the settings so multiple windows can be handled.
     * @param gui                                     - the class that owns the window (used for storing properties when using the Preferences class)
     * @param saveCurrentDirectoryVsSelectedFilesParent
     * @precondition true.  This operation can be done at any time.
     * @postcondition The File Chooser will know what the last directory used was.
     * @side_effects Interacts with the Preferences of the JVM.
     */
    public static void saveSettings(JFileChooser fileChooser, String settingsIdentifier, Class gui, boolean saveCurrentDirectoryVsSelectedFilesParent)
    {
        Preferences prefs = Preferences.userNodeForPackage(gui);
        String dirName = null;
        try {
            // With true the chooser's current directory is stored. With false the selected file's
            // own path is stored under the same "directory name" key, not its parent directory.
            if (saveCurrentDirectoryVsSelectedFilesParent) {
                dirName = fileChooser.getCurrentDirectory().getCanonicalPath();
            }
            else if (fileChooser.getSelectedFile() != null) {
                // If nothing is selected, getSelectedFile returns null, and nothing is read here.
                dirName = fileChooser.getSelectedFile().getCanonicalPath();
            }
        } catch (IOException e) {
            // do not throw an exception.  Just don't save anything if something horribly wrong has happened.
        }
        // Still null when getCanonicalPath threw or nothing was selected, and in that case any
        // earlier saved value is left alone.
        if (dirName != null) {
            prefs.put(settingsIdentifier + " directory name", dirName);
        }
    }

    /**
     * @param fileChooser        - JFileChooser
     * @param settingsIdentifier - something unique about the window to include in the settings so multiple windows can be handled.
     * @param gui                - the class that owns the window (used for storing properties when using the Preferences class)
     * @precondition true.  This operation can be done at any time.
     * @postcondition The File Chooser will know what the last directory used was.
     * @side_effects Interacts with the Preferences of the JVM.
     */
    public static void restoreSettings(JFileChooser fileChooser, String settingsIdentifier, Class gui)
    {
        Preferences prefs = Preferences.userNodeForPackage(gui);
        String lastDirectory = prefs.get(settingsIdentifier + " directory name", null);
        if (lastDirectory != null) {
            // Whatever was saved, file or directory, is handed to setCurrentDirectory as given.
            fileChooser.setCurrentDirectory(new File(lastDirectory));
        }
    }

    /**
     * Save the file paths of the most recently used list.
     *
     * @param mostRecentlyUsed
     * @param settingsIdentifier
     * @param gui
     */
    public static void saveSettings(MostRecentlyUsedList mostRecentlyUsed, String settingsIdentifier, Class gui)
    {
        Preferences prefs = Preferences.userNodeForPackage(gui);
        int numberOfFiles = mostRecentlyUsed.getSize();
        // The count is written first. Slots past the new count left over from a longer earlier
        // list are not removed, but restore reads only up to this count.
        prefs.putInt(settingsIdentifier + " numberOfFiles", numberOfFiles);
        for (int i = 0; i < numberOfFiles; i++) {
            String filePath = mostRecentlyUsed.get(i);
            // Entry i is stored under the key " file" + i; index 0 is the entry that get(0)
            // returns.
            prefs.put(settingsIdentifier + " file" + i, filePath);
        }
    }

    /**
     * Restore the file paths of the most recently used list.
     *
     * @param mostRecentlyUsed
     * @param settingsIdentifier
     * @param gui
     */
    public static void restoreSettings(MostRecentlyUsedList mostRecentlyUsed, String settingsIdentifier, Class gui)
    {
        Preferences prefs = Preferences.userNodeForPackage(gui);
        // With no saved count this is 0, and the loop adds nothing.
        int numberOfFiles = prefs.getInt(settingsIdentifier + " numberOfFiles", 0);

        // assume the earlier files were more recently used
        for (int i = (numberOfFiles - 1); i >= 0; i--) {
            // A missing slot gives an empty path, which is still passed to addFilePath.
            String filePath = prefs.get(settingsIdentifier + " file" + i, "");
            mostRecentlyUsed.addFilePath(filePath);
        }
    }
}
