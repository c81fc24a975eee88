package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * The outputs come only from the simulation values. The consumed inputs are stored but never
 * affect the outputs.
 */
public class MbLStatx1 extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    float input_oat;
    boolean input_occ;
    boolean input_disp_oat;

    private float output_override;
    private float output_zone_temp;
    private float output_sp_adjust;
    
    ////////////////////////
    // Simulation control //
    ////////////////////////

    public float simovr = Float.NaN;
    public float simval = Float.NaN;
    public float simadj = Float.NaN;

    /**
     * Implement the microblock computational algorithm using the current input wire data to compute the new microblock output wire data.
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // These inputs are read to consume their wires in order, even though no output depends on
        // them.
        input_oat = exec.consumeAnalogWire(); //0 analog in: oat
        input_occ = exec.consumeDigitalWire(); //0 digital in: ocu_schedule
        input_disp_oat = exec.consumeDigitalWire(); //1 digital in: disp_oat

        //////////////////////////////////////////
        // without regret simulation I: measure //
        //////////////////////////////////////////

        ////////////////////////
        // without regret I/O //
        ////////////////////////

        output_override = simovr;
        output_zone_temp = simval;
        output_sp_adjust = simadj;

        ////////////////////////////////
        // write simulated read value //
        ////////////////////////////////

        exec.provideAnalogWire(output_override); //0 analog out: nc_override
        exec.provideAnalogWire(output_zone_temp); //1 analog out: zone_temp
        exec.provideAnalogWire(output_sp_adjust); //2 analog out: sp_adjust
    }
}
