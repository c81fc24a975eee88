package com.callazo.green.gcp.simulator;

/**
 * Callbacks may come from the simulator's timer thread.
 */
public interface SimulatorListener {
    /**
     * Tell listener that step simulation is complete
     */
    public void stepComplete();

    /**
     * Tell listener that an error has happened during simulation
     */
    public void reportException(Exception e);
}
