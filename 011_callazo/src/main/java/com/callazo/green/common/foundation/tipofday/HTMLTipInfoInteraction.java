package com.callazo.green.common.foundation.tipofday;

import java.util.prefs.Preferences;

/**
 * Looks up and stores tip information. This uses java's Preferences api
 * which means this information lives outside of the classes jar, but in the user's profile which is cross
 * platform aware.
 */
public class HTMLTipInfoInteraction implements TipOfTheDay.TipInfoInteraction {

    private static final String IS_ENABLED = "-is-enabled-at-startup";

    private static final String LAST_TIP_INDEX = "-last-tip-index";

    private static final String VERSION = "-version";

    private int    lastTipIndex = 0;
    private String preferencesID;

    public HTMLTipInfoInteraction(String preferencesID, int version) {
        this.preferencesID = preferencesID;

        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // The stored version defaults to the current version, so on a first run the saved tip
        // index is read.
        int lastUsedVersion = prefs.getInt(preferencesID + VERSION, version);
        prefs.putInt(preferencesID + VERSION, version);

        if (lastUsedVersion != version) {
            // A version change resets the saved tip index to 0. The stored version is updated
            // above.
            lastTipIndex = 0;
            setLastTipIndex(0);
        }
        else {
            // The default is -1, so the first next() call shows tip 0.
            lastTipIndex = prefs.getInt(preferencesID + LAST_TIP_INDEX, -1);
        }
    }

    @Override
    public boolean isEnabledAtStartup() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        return prefs.getBoolean(preferencesID + IS_ENABLED, true);
    }

    @Override
    public void setEnabledAtStartup(boolean enabled) {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        prefs.putBoolean(preferencesID + IS_ENABLED, enabled);
    }

    @Override
    public int getLastTipIndex() {
        return lastTipIndex;
    }

    @Override
    public void setLastTipIndex(int index) {
        this.lastTipIndex = index;

        Preferences prefs = Preferences.userNodeForPackage(getClass());
        prefs.putInt(preferencesID + LAST_TIP_INDEX, index);
    }
}
