package com.callazo.green.gcp.simulator;

import com.callazo.green.gcp.ControlProgramDescriptor;

import java.util.Calendar;

/**
 * Drives one or more simulated control programs, advancing simulated time and outdoor conditions
 * independently of wall-clock time.
 */
public interface Simulator {
    /**
     * Create a ControlProgram, based on a ControlProgramDescriptor
     */
    public SimulatedControlProgram createControlProgram(ControlProgramDescriptor controlProgramDescriptor) throws Exception;

    /**
     * Create a ControlProgram based on information read from the given filename
     */
    public SimulatedControlProgram createControlProgram(String filename) throws Exception;

    /**
     * Add Simulator Listener. This is notified on every simulator step or in case of an exception
     */
    public void addSimulatorListener(SimulatorListener simulatorListener);

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeSimulatorListener(SimulatorListener simulatorListener);

    /**
     * Start stepping Simulation at Real Time Step Interval
     */
    public void start();

    /**
     * Stop stepping Simulation
     * May be called even if not stepping.
     */
    public void stop();

    /**
     * Step the simulation once
     */
    public void step() throws Exception;

    /**
     * The simulated clock advances by the simulated step interval after every step.
     */
    public void setSimulatedDateTime(Calendar simulatedDate);

    public Calendar getSimulatedDateTime();

    /**
     * Simulated time added per step, in milliseconds; it may differ from the real interval to run
     * faster or slower than wall-clock time.
     */
    public void setSimulatedTimeStepInterval(int numberOfMilliseconds);

    public int getSimulatedTimeStepInterval();

    /**
     * Wall-clock delay between automatic steps, in milliseconds; it takes effect on the next
     * start().
     */
    public void setRealTimeStepInterval(int numberOfMilliseconds);

    public int getRealTimeStepInterval();

    /**
     * When false, every control program is told that both read and write communications are lost.
     */
    public boolean areCommunicationsOk();

    public void setCommunicationsOk(boolean commsOk);

    public float getOATemperature();

    public void setOATemperature(float OATemperatureInCelsius);

    public float getOAHumidity();

    public void setOAHumidity(float OAHumidity);

    public float getOAEnthalpy();

    public void setOAEnthalpy(float OAEnthalpy);
}
