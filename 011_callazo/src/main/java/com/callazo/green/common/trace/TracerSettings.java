/*
 * Keeps the tracer's display and window options in memory and reads or writes them as keys of the
 * Tracer section of an INIFile. The initial field values serve as defaults for load. The window
 * keys are the exception: they default to -1, so TracerFrame can tell that no geometry was stored
 * and center the window.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.ini.INIFile;

import java.awt.Dimension;
import java.awt.Point;

class TracerSettings {
    /**
     * The same instance is filled by load and written by save; save passes no path.
     */
    private final INIFile iniFile = new INIFile();
    private int maximumNumberOfElements = 500;
    private boolean addToTop = true;
    private boolean saveClassSettingsUponExit = true;
    /**
     * The getter returns this object as it is, and load fills it in place; setWindowSize replaces
     * it with the frame's size, which save then writes.
     */
    private Dimension windowSize = new Dimension();
    private Point windowLocation = new Point();
    private boolean showFullClassPath = false;
    private boolean showTimestamps = false;

    public int getMaximumNumberOfElements() {
        return maximumNumberOfElements;
    }

    public void setMaximumNumberOfElements(int max) {
        maximumNumberOfElements = max;
    }

    public boolean isAddedToTop() {
        return addToTop;
    }

    public void addToTop(boolean addedToTop) {
        addToTop = addedToTop;
    }

    public boolean areClassSettingsSavedUponExit() {
        return saveClassSettingsUponExit;
    }

    public void saveClassSettingsUponExit(boolean save) {
        saveClassSettingsUponExit = save;
    }

    public Dimension getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(Dimension size) {
        windowSize = size;
    }

    public Point getWindowLocation() {
        return windowLocation;
    }

    public void setWindowLocation(Point location) {
        windowLocation = location;
    }

    public boolean showFullClassPath() {
        return showFullClassPath;
    }

    public void showFullClassPath(boolean show) {
        showFullClassPath = show;
    }

    public boolean showTimestamps() {
        return showTimestamps;
    }

    public void showTimestamps(boolean show) {
        showTimestamps = show;
    }

    public void load(String filePathAndName) {
        iniFile.load(filePathAndName);

        // Each read passes the current field as its default, so a missing key keeps the value set
        // at construction.
        addToTop(iniFile.getBoolean("Tracer", "AddToTop", addToTop));
        saveClassSettingsUponExit(iniFile.getBoolean("Tracer", "SaveClassSettingsUponExit", saveClassSettingsUponExit));
        setMaximumNumberOfElements(iniFile.getInt("Tracer", "MaximumLines", maximumNumberOfElements));
        showFullClassPath(iniFile.getBoolean("Tracer", "ShowFullClassPath", showFullClassPath));
        showTimestamps(iniFile.getBoolean("Tracer", "ShowTimestamps", showTimestamps));

        // load the size and location of the Trace Display window
        windowSize.height = iniFile.getInt("Tracer", "WindowHeight", -1);
        // Like the height above, a missing window key gives -1 rather than the current value,
        // marking the stored geometry as unset.
        windowSize.width = iniFile.getInt("Tracer", "WindowWidth", -1);
        windowLocation.x = iniFile.getInt("Tracer", "WindowXPosition", -1);
        windowLocation.y = iniFile.getInt("Tracer", "WindowYPosition", -1);
    }

    public void save() {
        // Every option is written, including window values still at -1 if the frame never stored
        // new ones.
        iniFile.setBoolean("Tracer", "AddToTop", isAddedToTop());
        iniFile.setBoolean("Tracer", "SaveClassSettingsUponExit", areClassSettingsSavedUponExit());
        iniFile.setInt("Tracer", "MaximumLines", getMaximumNumberOfElements());
        iniFile.setBoolean("Tracer", "ShowFullClassPath", showFullClassPath());
        iniFile.setBoolean("Tracer", "ShowTimestamps", showTimestamps());

        // write the window location and size
        iniFile.setInt("Tracer", "WindowHeight", windowSize.height);
        iniFile.setInt("Tracer", "WindowWidth", windowSize.width);
        iniFile.setInt("Tracer", "WindowXPosition", windowLocation.x);
        iniFile.setInt("Tracer", "WindowYPosition", windowLocation.y);

        iniFile.save();
    }
}
