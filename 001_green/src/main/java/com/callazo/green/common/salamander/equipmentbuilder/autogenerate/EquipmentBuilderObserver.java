package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

/**
 * Helpful for watchers that want to know about the progress and status
 * of the equipment builder server
 */

public interface EquipmentBuilderObserver extends EquipmentBuilderStatusObserver {
    /**
     * Callbacks come from the startup monitor thread as well as from the caller's thread.
     * hasCancelled is polled between protocol steps.
     */
    public void startingUp();
    public void startupComplete();
    public void startingLogic(String logicPath);
    public void finishedLogic(String logicFullPath, boolean logicGenerated, boolean generated);
    public void startingView(String viewPath);
    public void finishedView(String viewFullPath, boolean viewGenerated, boolean generated);
    public void shuttingDown();
    public void shutdownComplete();
    public void receiveStatus(String status);
    public void receiveError(String message);
}
