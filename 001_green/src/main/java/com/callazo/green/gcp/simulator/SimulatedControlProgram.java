package com.callazo.green.gcp.simulator;

import com.callazo.green.gcp.executor.ControlProgram;

/**
 * 
 * A control program that supports simulation
 * 
 */

public interface SimulatedControlProgram extends ControlProgram {
    

	/**
	 * Create a SimulationValue for a given Microblock and GQL property
	 * The value is read through the microblock's GQL accessor
	 * each time the SimulationValue's getValue() is called.
	 * Returns null if there is no microblock with the given reference name.
	 */
    public SimulationValue createPropertySimulationValue(String microblockReferenceName, String gqlExpression)
            throws Exception;

    
	/**
	 * Create a SimulationValue for a given output of a MicroBlock
	 * This method gets the value from the O_space
	 */
    public SimulationValue createWireSimulationValue(String microblockReferenceName, int nibIndex)
            throws Exception;
    
}
