package com.callazo.green.gcp.simulator;

/**
 * Interface providing access to a property (GQL expression) or
 * O-space wire value for display
 */
public interface SimulationValue {

    /**
     * Returns the current value for display; implementations may return a placeholder instead of
     * throwing.
     */
    public Object getValue();
    
}
