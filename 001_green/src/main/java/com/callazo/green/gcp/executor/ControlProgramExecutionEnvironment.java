package com.callazo.green.gcp.executor;

import java.util.Calendar;

/**
 * Environment information for executing microblocks.
 * This object is not used in user Java source code.
 */
public interface ControlProgramExecutionEnvironment
{

	/**
	 * This returns <code>true</code> if this ControlProgramExecutionEnvironment is for Simulation, and <code>false</code> if it is not.
	 * @return <code>true</code> if this ControlProgramExecutionEnvironment is for Simulation, and <code>false</code> if it is not
	 */
	public boolean isSimulation();

	/**
	 * Returns the current time (in high fidelity to the current time on the system) when appropriate (such as when simulating a given time range)
	 * @return a Calendar containing the current or simulated time of the execution environment
	 * @see MicroblockExecutionEnvironment#getTimeInMillis()
	 * @see MicroblockExecutionEnvironment#getTimeInSeconds()
	 */
	public Calendar getTime();

	/**
	 * Returns the current outside air temperature to be used for execution (usually taken from OutsideAir1/Temperature)
	 * @return <code>float</code> representing the current outside air temperature in degrees Fahrenheit
	 */
	public float getOATemperature();

	/**
	 * Returns the current outside air humidity to be used for execution (usually taken from OutsideAir1/Humidity)
	 * @return <code>float</code> representing the current outside air humidity in percent
	 */
	public float getOAHumidity();

	/**
	 * Returns the current outside air enthalpy to be used for execution (usually taken from OutsideAir1/Enthalpy)
	 * @return <code>float</code> representing the current outside air enthalpy in BTU/lbm
	 */
	public float getOAEnthalpy();
}
