/*
 * Callback interface through which an upgrade reports its phases, messages and progress ticks. The
 * list classes call reportProgress after each matcher, processor, selector, step and task, and
 * UpgradeContext reads cancellation through it.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;

import java.awt.Color;

/**
 * Interface for reporting upgrade progress
 */
public interface UpgradeProgressReporter extends IndeterminateLongOperationInteractionInterface {
    public static int STATE_COPYING_FILES = 0;
    public static int STATE_CREATING_DATABASE = 1;
    public static int STATE_IMPORTING_DATA = 2;
    public static int STATE_UPGRADING_DATA = 3;
    public static int STATE_FINISHING = 4;

    void beginUpgrade(final String fromStr, final String toStr);
    void endUpgrade();

    void beginVersionUpgrade(boolean needsExport, boolean needsImport, final String fromStr, final String toStr);
    void endVersionUpgrade();

    void beginImportData();
    void endImportData();

    void reportMessage(String status);
    void reportMessage(String status, Color color);
    void reportStateChange(int state);
    void reportProgress();
}
