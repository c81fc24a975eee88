package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.GQLAccessibleBase;

/**
 * A microblock for acquiring an analog input value from a field device.
 * <p>
 * In simulation the configured simulated value and validity are provided on the outputs.
 * </p>
 * <p>
 * Outputs:<br>
 * analog 0: simval: simulated read value<br>
 * digital 0: simvalid: simulated validity of the read value<br>
 * </p>
  */
public class MbPollx1 extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public int refresh_time;  //not used
    public float default_value;  //not used
    public boolean momentary_test_button;  //not used
    public float locked_value;  //not used
    public boolean locked;  //not used
    public boolean com_enabled;  //not used

    /**
     * Inner classes, not static nested ones, so each instance is tied to an enclosing MbPollx1.
     */
    public class PolsterPars extends GQLAccessibleBase {
        String string; //not used
    }
    /**
     * The array slots start as null and are never filled here.
     */
    public PolsterPars[] avsAddress = new PolsterPars[10]; //not used

    ///////////////
    // Variables //
    ///////////////

    public class PolsterStat extends GQLAccessibleBase {
        public PolsterStatInner item1;  //not used
        public PolsterStatInner item2;  //not used
        public PolsterStatInner item3;  //not used
        public PolsterStatInner item4;  //not used
        public PolsterStatInner item5;  //not used
        public PolsterStatInner item6;  //not used
        public PolsterStatInner item7;  //not used
        public PolsterStatInner item8;  //not used
        public PolsterStatInner item9;  //not used
        public PolsterStatInner item10;  //not used
    }

    public class PolsterStatInner extends GQLAccessibleBase {
        public float current_value; //not used
        public boolean subscription_active; //not used
        public int next_subscription;  //not used
        public int next_refresh; //not used
        public long bp_error; //not used
        public String bp_error_string; //not used
    }

    public float current_value; //not used
    public boolean valid; //not used
    public PolsterStat item_status; //not used

    ////////////////////////
    // Simulation control //
    ////////////////////////

    public float simval;
    /**
     * The simulated read defaults to valid with a value of 0 until it is configured.
     */
    public boolean simvalid = true;

    /**
     * Implement the microblock computational algorithm using the current input wire data to compute the new microblock output wire data.
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // The xdata byte must be consumed before the outputs are provided, even though it is
        // ignored.
        exec.consumeXDataByte(); //0 xdata in: DONT CARE

        //////////////////////////////////////////
        // without regret simulation I: measure //
        //////////////////////////////////////////

        ////////////////////////////////
        // write simulated read value //
        ////////////////////////////////

        exec.provideAnalogWire(simval); //0 analog out: AO1 - value
        exec.provideDigitalWire(simvalid); //0 digital out: DO1 - valid
    }
}
