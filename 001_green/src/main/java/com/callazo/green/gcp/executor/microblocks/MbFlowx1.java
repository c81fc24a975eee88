package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * A microblock for calculating airflow set point based on the boolean inputs for occupancy, heating/cooling mode, fan state and the analog heating and cooling inputs.
 * <p>
 * Inputs:<br>
 * 0: occ : <True> to use the occupied minimum CFM, <False> to use the unoccupied minimum CFM<br>
 * 1: heat_mode: <True> when in heating mode<br>
 * 2: fan : <True> to indicate the fan is running<br>
 * 3: clg: cooling demand in percent<br>
 * 4: htg: heating demand in percent<br>
 * </p>
 * <p>
 * Outputs:<br>
 * 0: aux_heating: the heating input passed through<br>
 * 1: simulated_flow: simulated measured airflow<br>
 * 2: simulated_flow_sp: simulated airflow set point<br>
 * 3: simulated_full_open: simulated airflow damper is full open<br>
 * 4: simulated_full_closed: simulated airflow damper is full closed<br>
 * </p>
 */
public class MbFlowx1 extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public float max_heat;
    public float max_cool;
    public float occ_min;
    public float unocc_min;
    public float aux_min;
    public boolean use_sa;

    ////////////////////////
    // Simulation control //
    ////////////////////////

    public float simflow = Float.NaN;
    public boolean simopen = false;
    public boolean simclosed = false;

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    public boolean input_occ;
    public boolean input_heat_mode;
    public boolean input_fan;
    public float input_clg;
    public float input_htg;

    private float output_aux_heat;
    private float output_flow;
    private float output_flow_sp;
    private boolean output_full_open;
    private boolean output_full_closed;

    /**
     * Implement the microblock computational algorithm using the current input wire data to compute the new microblock output wire data.
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // Wires are consumed in a fixed order: three digital wires (occ, heat_mode, fan), then two
        // analog wires (clg, htg). Reordering these calls would shift every input.
        input_occ = exec.consumeDigitalWire();
        input_heat_mode = exec.consumeDigitalWire();
        input_fan = exec.consumeDigitalWire();
        input_clg = exec.consumeAnalogWire();
        input_htg = exec.consumeAnalogWire();

        //////////////////////////////////////////
        // without regret simulation I: measure //
        //////////////////////////////////////////

        if (Float.isNaN(simflow))
            output_flow = output_flow_sp;
        else
            output_flow = simflow;

        ////////////////////////
        // without regret I/O //
        ////////////////////////

        output_aux_heat = input_htg;
        output_full_open = simopen;
        output_full_closed = simclosed;

        /////////////////////////////////////////////
        // without regret simulation II: set point //
        /////////////////////////////////////////////

        computeSimulatedSetpoint();

        ////////////////////////////////
        // write simulated read value //
        ////////////////////////////////

        exec.provideAnalogWire(output_aux_heat); //0 analog out: aux_heating
        exec.provideAnalogWire(output_flow); //1 analog out: simulated_flow
        exec.provideAnalogWire(output_flow_sp); //2 analog out: simulated_flow_sp
        exec.provideDigitalWire(output_full_open); //3 digital out: simulated_full_open
        exec.provideDigitalWire(output_full_closed); //4 digital out: simulated_full_close
    }

    /**
     * Derives the airflow set point from the minimum and maximum flow and the active demand. It
     * keeps the previous set point when the change is small, so the output does not jitter.
     */
    private void computeSimulatedSetpoint() {
        // This must be read before output_flow_sp is overwritten, because it is the value the
        // deadband below compares against.
        final float rPrevFlowSP = output_flow_sp;
        float rMaxCFM;
        float rMinCFM;
        float rFlowSPTemp;
        if (input_occ)
            rMinCFM = occ_min;
        else
            rMinCFM = unocc_min;
        // Any heating demand raises the floor to aux_min, but only when aux_min is higher than the
        // occupancy minimum.
        if (input_htg > 0 && aux_min > rMinCFM)
            rMinCFM = aux_min;

        // Heating scales by max_heat only when use_sa is also set. Otherwise the cooling demand
        // and max_cool apply, even in heating mode.
        if (input_heat_mode && use_sa) {
            rMaxCFM = max_heat;
            // Demand is a percentage. For example, htg 40 with max_heat 500 gives 200, which is
            // then clamped up to the minimum.
            rFlowSPTemp = (input_htg / 100) * rMaxCFM;
            if (rFlowSPTemp < rMinCFM)
                rFlowSPTemp = rMinCFM;
        } else {
            rMaxCFM = max_cool;
            rFlowSPTemp = (input_clg / 100) * rMaxCFM;
            if (rFlowSPTemp < rMinCFM)
                rFlowSPTemp = rMinCFM;
        }
        // ignore small set point changes unless at the minimum or at full demand
        if (rFlowSPTemp != rMinCFM && input_clg != 100 && input_htg != 100)
        {
            // The deadband is 5% of the maximum, capped at half the new set point. For example,
            // max 1000 and a target of 60 give min(50, 30) = 30.
            float rMinSPChange = 0.05f * rMaxCFM;
            if (rMinSPChange > (0.5f * rFlowSPTemp))
                rMinSPChange = 0.5f * rFlowSPTemp;
            // A change smaller than the deadband holds the previous set point. The check is
            // skipped at the minimum or at exactly 100% demand, so those always take effect.
            if (Math.abs(rFlowSPTemp - rPrevFlowSP) < rMinSPChange)
                output_flow_sp = rPrevFlowSP;
            else
                output_flow_sp = rFlowSPTemp;
        } else
            output_flow_sp = rFlowSPTemp;
    }
}
