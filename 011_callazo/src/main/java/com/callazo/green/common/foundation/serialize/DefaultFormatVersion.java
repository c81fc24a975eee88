package com.callazo.green.common.foundation.serialize;

import java.util.prefs.Preferences;

/**
 * DefaultFormatVersion provides a way to persist the user's selected preferences
 * for the default format version to use.
 */
public class DefaultFormatVersion implements FormatVersionable{
    private Class parentPreferencesClass;
    private FormatVersion formatVersion;

    /**
     * The stored preference is loaded right away, so getFormatVersion() is valid after
     * construction.
     */
    public DefaultFormatVersion(Class parentPreferencesClass){
        this.parentPreferencesClass = parentPreferencesClass;
        restore();
    }

    public void setFormatVersion(FormatVersion formatVersion) {
        this.formatVersion = formatVersion;
    }

    public FormatVersion getFormatVersion() {
        return formatVersion;
    }

    /**
     * save the FormatVersion for use across sessions
     */
    public void save(){
        // The preference node is chosen by the package of the supplied class, so classes in one
        // package share the setting.
        Preferences pref = Preferences.userNodeForPackage(parentPreferencesClass);
        FormatVersion.save(pref, formatVersion);
    }

    /**
     * restores the FormatVersion from a previous session
     */
    public void restore(){
        Preferences pref = Preferences.userNodeForPackage(parentPreferencesClass);
        // Replaces any value set by setFormatVersion() that has not been saved.
        this.formatVersion = FormatVersion.restore(pref);
    }
}
