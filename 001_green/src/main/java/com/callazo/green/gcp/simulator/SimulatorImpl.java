/*
 * Drives one or more simulated control programs together with a simulated clock and outdoor-air
 * values. step() executes every registered program in creation order, passing this object as the
 * execution environment, then notifies listeners, then advances the clock by
 * simulatedTimeStepInterval. start() runs step() repeatedly on a java.util.Timer every
 * realTimeStepInterval milliseconds and turns exceptions into listener reports; stop() cancels
 * that timer. Programs are registered only through createControlProgram, and the communications
 * state reaches them only when setCommunicationsOk is called.
 */
package com.callazo.green.gcp.simulator;

import com.callazo.green.gcp.ControlProgramDescriptor;
import com.callazo.green.gcp.ControlProgramDescriptorImplFromGCPXML;
import com.callazo.green.gcp.executor.ControlProgram;
import com.callazo.green.gcp.executor.ControlProgramExecutionEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simulator class. Simulates a real world controller running a control program. Use for testing, debugging
 * Supports multiple control programs in one simulator.
 */
public class SimulatorImpl implements Simulator, ControlProgramExecutionEnvironment{
    /**
     * Wall-clock milliseconds between timer-driven steps; read only when start() schedules the
     * timer, so a change while running takes effect on the next start().
     */
    private int realTimeStepInterval=1000;
    /**
     * Milliseconds added to the simulated clock per step, independent of the real interval; with
     * both at 1000, simulated time keeps pace with wall time.
     */
    private int simulatedTimeStepInterval=1000;
    /**
     * Raw list holding SimulatedControlProgramImpl instances in creation order; step() casts each
     * entry back to that type.
     */
    private List controlPrograms=new ArrayList();
    private List listeners=new ArrayList();
    private java.util.Timer stepTimer=null;
    /**
     * step() changes this Calendar in place, and setTime stores the caller's object itself, so any
     * holder of the reference sees the clock move.
     */
    private Calendar time=Calendar.getInstance(); //local time zone
    /**
     * Starting outdoor-air values, returned by the getters until a setter replaces them.
     */
    private float oaTemperature=65f;
    private float oaHumidity=50f;
    private float oaEnthalpy=23.5f;
    private boolean communicationsOK=true;


    public int getRealTimeStepInterval() {
        return realTimeStepInterval;
    }

    public void setRealTimeStepInterval(int numberOfMilliseconds) {
        this.realTimeStepInterval = numberOfMilliseconds;
    }

    public int getSimulatedTimeStepInterval() {
        return simulatedTimeStepInterval;
    }

    public void setSimulatedTimeStepInterval(int numberOfMilliseconds) {
        this.simulatedTimeStepInterval = numberOfMilliseconds;
    }

    public Calendar getSimulatedDateTime() {
        return getTime();
    }

    public void setSimulatedDateTime(Calendar simulatedDate) {
        setTime(simulatedDate);
    }

    public boolean areCommunicationsOk() {
        return communicationsOK;
    }

    public void setCommunicationsOk(boolean communicationsOK) {
        this.communicationsOK = communicationsOK;
        //update each control program
        for (int i=0;i<controlPrograms.size();i++){
            ControlProgram cp=(ControlProgram)controlPrograms.get(i);
            cp.setReadCommIsLost(!communicationsOK);
            cp.setWriteCommIsLost(!communicationsOK);
        }

    }

    /**
     * Step through one set of simulations
     */
    public void step() throws Exception {
        //step through all control programs
        for (int i=0;i<controlPrograms.size();i++){
            // If any program throws, the rest of the step is skipped: later programs, the listener
            // notification and the clock advance.
            SimulatedControlProgramImpl cp=(SimulatedControlProgramImpl)controlPrograms.get(i);
            cp.execute(this);
        }
        //notify listeners of state change
        notifyListenersOfStepComplete();
        //update the time
        Calendar temp=getTime();
        temp.add(Calendar.MILLISECOND,simulatedTimeStepInterval);
        setTime(temp);
    }

    public void start() {
        // Each call cancels any timer already running before creating a new one.
        stop();
        // A delay of 0 runs the first step at once on the timer's own thread; fixed-rate
        // scheduling may run late steps back to back to catch up.
        stepTimer =new Timer();
        stepTimer.scheduleAtFixedRate(new TimerTask(){
            public void run() {
                try {
                    step();
                } catch (Exception e) {
                    // Catching here keeps the timer thread alive, so stepping continues after the
                    // listeners have been told.
                    notifyListenersOfException(e);
                }
            }
        }, 0, realTimeStepInterval);
    }

    public void stop(){
        // Cancelling lets a step already in progress finish but schedules no more; nulling the
        // field makes repeated calls do nothing.
        if (stepTimer !=null) stepTimer.cancel();
        stepTimer =null;
    }
    public void removeSimulatorListener(SimulatorListener simulatorListener) {
        listeners.remove(simulatorListener);
    }

    public void addSimulatorListener(SimulatorListener simulatorListener) {
        listeners.add(simulatorListener);
    }

    public SimulatedControlProgram createControlProgram(String filename) throws Exception {
        return createControlProgram(new ControlProgramDescriptorImplFromGCPXML(filename));
    }
    public SimulatedControlProgram createControlProgram(ControlProgramDescriptor controlProgramDescriptor) throws Exception {
        SimulatedControlProgramImpl scp=new SimulatedControlProgramImpl(controlProgramDescriptor);
        // The new program joins the list and is executed from the next step on.
        controlPrograms.add(scp);
        return scp;
    }


    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    /**
     * Always true for this environment.
     */
    public boolean isSimulation() {
        return true;
    }

    public float getOATemperature() {
        return oaTemperature;
    }

    public void setOATemperature(float oaTemperature) {
        this.oaTemperature = oaTemperature;
    }

    public float getOAHumidity() {
        return oaHumidity;
    }

    public void setOAHumidity(float oaHumidity) {
        this.oaHumidity = oaHumidity;
    }

    public float getOAEnthalpy() {
        return oaEnthalpy;
    }

    public void setOAEnthalpy(float oaEnthalpy) {
        this.oaEnthalpy = oaEnthalpy;
    }


    /**
     * Listeners are called in registration order; one that throws stops the loop and the exception
     * leaves step().
     */
    private void notifyListenersOfStepComplete() {
        Iterator iter=listeners.iterator();
        while (iter.hasNext()) {
            ((SimulatorListener) iter.next()).stepComplete();
        }
    }

    private void notifyListenersOfException(Exception e) {
        Iterator iter=listeners.iterator();
        while (iter.hasNext()) {
            ((SimulatorListener) iter.next()).reportException(e);
        }
    }


}
