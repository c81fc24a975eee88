/*
 * Computes a zone's effective heating and cooling setpoints and a colored comfort band on each
 * run, with the unoccupied ramps driven directly by the capacity setpoints. execute reads the
 * x-data byte, four required wires and up to five optional ones in a fixed cumulative order, then
 * uses the occupied setpoints or a time-ramped unoccupied pair. Demand shed and shifts follow,
 * then the band edges, then the hysteresis bits held in band between runs. It writes the color,
 * both setpoints and, when the x-data selects it, a night-setback bit.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.EffectiveSetpoints;
import com.callazo.green.gcp.executor.datatypes.Setpoints;

public class MbSetptx1 extends Microblock
{
    // inputs
    // format: op info (x-data), outside temp, occupancy, time until occupied, zone temperature, optional extras

    // outputs
    // format: simplified color, heating setpoint, cooling setpoint, optional night setback

    public int simcolor;

    // publics
        // Premium input variables
        public Setpoints setpoints = new Setpoints();
        /**
         * Used as is as the rate factor in the unoccupied ramps; nothing in this class changes
         * them.
         */
        public float cooling_capacity;
        public float heating_capacity;
        /**
         * When a design temperature equals the bias (65, or 18 with the metric option), that
         * side's ramp is squared off and its rate is never computed.
         */
        public float cooling_design_temp;
        public float heating_design_temp;
        // Premium output variable
        public EffectiveSetpoints effective = new EffectiveSetpoints();
        // Premium local and input variables
        public float zone_temp;

        // inputs, other than preceding
        public float input_outside_temp;
        public boolean input_occupied;
        public float input_for;
        public float input_zone_temp;
        // additional inputs, predicated on number of input wires
        public float input_demand_level;
        public float input_heat_adjust;
        public float input_cool_adjust;
        public boolean input_heat_osi;
        public boolean input_cool_osi;

        //
        // vars
        //
        private byte band;
    
        // x-data option definitions
        private static final int SETPT_TYPE = 127;

        /**
         * High bit of the x-data byte; when it is set, the rate denominator uses a bias of 18
         * instead of 65.
         */
        private static final int SETPT_METRIC = 128;

        // band definitions
        private static final int CABIT = 128;
        private static final int ORBIT = 64;
        private static final int YLBIT = 32;
        private static final int SGBIT = 16;
        private static final int GRBIT = 8;
        private static final int LBBIT = 4;
        private static final int DBBIT = 2;
        private static final int HABIT = 1;
        // simpleband definitions
        private static final int CPC_GREY   = 1;    // must start with 1
        /**
         * Heating colors sit below CPC_GREEN and cooling colors above CPC_SPKGR; the night-setback
         * output depends on this order.
         */
        private static final int CPC_HRED   = 2;
        private static final int CPC_DKBLUE = 3;
        private static final int CPC_LTBLUE = 4;
        private static final int CPC_GREEN  = 5;
        private static final int CPC_SPKGR  = 6;
        private static final int CPC_YELLOW = 7;
        private static final int CPC_ORANGE = 8;
        private static final int CPC_CRED   = 9;
        // night setback flags
        private static final int NSB_UNOCC = 1;
        /**
         * Set only while unoccupied, when a side's effective setpoint equals its unoccupied
         * setpoint exactly.
         */
        private static final int NSB_HEATSP = 2;
        private static final int NSB_COOLSP = 4;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception {
        int options;
        float rTimeBase;
        boolean bNSOC;
        byte nsb = 0;
        boolean bOptPresent = false;

        /* get x-data */
        options = exec.consumeXDataByte();
        // Only the variant equal to SETPT_HAS_NS_OUT in the low seven bits adds the night-setback
        // output.
        bNSOC = (options & 0x7f) == Microblock.SETPT_HAS_NS_OUT;

        bOptPresent = (options & SETPT_METRIC) == 128;

        /* Now consume inputs */
        input_outside_temp = exec.consumeAnalogWire();
        input_occupied = exec.consumeDigitalWire();
        input_for  = exec.consumeAnalogWire();
        input_zone_temp = exec.consumeAnalogWire();
        // Each check adds one wire to those before it, so 7 wires read demand level and both
        // shifts but neither inhibit.
        if (exec.getNumberOfInputWires() >= 5) { // optional demand level
            input_demand_level = exec.consumeAnalogWire();
        }
        if (exec.getNumberOfInputWires() >= 6) { // optional heat shift
            input_heat_adjust = exec.consumeAnalogWire();
        }
        if (exec.getNumberOfInputWires() >= 7) { // optional cool shift
            input_cool_adjust = exec.consumeAnalogWire();
        }
        if (exec.getNumberOfInputWires() >= 8) { // optional heat inhibit
            input_heat_osi = exec.consumeDigitalWire();
        }
        if (exec.getNumberOfInputWires() >= 9) { // optional cool inhibit
            input_cool_osi = exec.consumeDigitalWire();
        }
        zone_temp = input_zone_temp;
        /* 0) if occupied, occupied setpoints */
        if (input_occupied) {
            effective.yellow = setpoints.occupied_cooling;
            effective.light_blue = setpoints.occupied_heating;
        } else {

            /* 1) calculate unoccupied setpoints */
            // set NSOC display
            float design_temp_bias = bOptPresent? 18f: 65f;
            nsb |= NSB_UNOCC;

            // rTimeBase is 1 when occupancy is due now and 0 at 720 or more; for example,
            // input_for 360 gives 0.5.
            rTimeBase = Math.min(input_for, 720f);
            rTimeBase = (720f - rTimeBase) / 720f;  // for ramping setpoints

            /* unoccupied cooling */
            {
                float rRise = (setpoints.occupied_cooling - setpoints.unoccupied_cooling);

                // An active override inhibit, a zero rise or a design temperature equal to the
                // bias holds the unoccupied setpoint.
                if (input_cool_osi || rRise == 0f || cooling_design_temp == design_temp_bias) {
                    effective.yellow = setpoints.unoccupied_cooling;           // square off curve
                } else {
                    float r2;                               // design rate
                    float r;
                    // Example: capacity 2, design 95, outside 85 and bias 65 give 2*10/30 = 0.667
                    // per hour.
                    r2 = cooling_capacity * (cooling_design_temp - input_outside_temp) / (cooling_design_temp - design_temp_bias); // rate of rise per hour
                    r = setpoints.unoccupied_cooling + rTimeBase * rRise;                  // time-based direction
                    r = Math.min(Math.max(r, setpoints.occupied_cooling + r2 * input_for / 60.0f), setpoints.unoccupied_cooling);         // cap against capacity and target
                    // curve it at the target
                    float rTemp = r - setpoints.unoccupied_cooling;
                    // With occupied 75, unoccupied 85 and input_for 360, r is max(80, 75+0.667*6)
                    // = 80, rTemp is -5 and the result is 80 - 5*0.5 = 77.5.
                    r2 = r + rTemp * (1f - rTemp / rRise);
                    effective.yellow = r2;
                }
            }
            /* unoccupied heating */
            {
                float rRise = (setpoints.occupied_heating - setpoints.unoccupied_heating);

                if (input_heat_osi || rRise == 0f || heating_design_temp == design_temp_bias)
                    effective.light_blue = setpoints.unoccupied_heating;           // square off curve
                else {
                    float r2;                               // design rate
                    float r;
                    r2 = heating_capacity * (heating_design_temp - input_outside_temp) / (heating_design_temp - design_temp_bias);// rate
                    r = setpoints.unoccupied_heating + rTimeBase * rRise;                  // time-based direction
                    // Mirrors cooling: with occupied 70 and unoccupied 60 at input_for 360, r is
                    // 65 unless capacity caps it, and the curve gives 65 + 5*0.5 = 67.5.
                    r = Math.max(Math.min(r, setpoints.occupied_heating - r2 * input_for / 60.0f), setpoints.unoccupied_heating);          // cap against capacity and target
                    float rTemp = r - setpoints.unoccupied_heating;
                    r2 = r + rTemp * (1f - rTemp / rRise);
                    effective.light_blue = r2;                    // curved rate
                }
            }

            /* update both setpoint indicators */
            if (effective.light_blue == setpoints.unoccupied_heating) nsb |= NSB_HEATSP;
            if (effective.yellow == setpoints.unoccupied_cooling) nsb |= NSB_COOLSP;
        }

        /* 2) demand-shed */
        switch ((int) input_demand_level) {
            case 1:
                effective.light_blue -= setpoints.heating_shed1;
                effective.yellow += setpoints.cooling_shed1;
                break;
            case 2:
                effective.light_blue -= setpoints.heating_shed2;
                effective.yellow += setpoints.cooling_shed2;
                break;
            case 3:
                effective.light_blue -= setpoints.heating_shed3;
                effective.yellow += setpoints.cooling_shed3;
                break;
            default:
                break;
        }
        /* 3) apply heat/cool shift */
        effective.light_blue += input_heat_adjust;
        effective.yellow += input_cool_adjust;

        /* 4) propagate setpoints */
        effective.dark_blue = effective.light_blue - setpoints.light_blue_width;
        effective.heating_alarm = effective.dark_blue - setpoints.dark_blue_width;
        effective.free_cooling = effective.yellow - setpoints.free_cooling_width;
        effective.orange = effective.yellow + setpoints.yellow_width;
        effective.cooling_alarm = effective.orange + setpoints.orange_width;

        /* 5) analyze band values and adjust band */
        if (zone_temp > effective.cooling_alarm) band |= CABIT;
        if (zone_temp <= effective.cooling_alarm - setpoints.hysteresis) band &= ~CABIT;
        if (zone_temp > effective.orange) band |= ORBIT;
        if (zone_temp <= effective.orange - setpoints.hysteresis) band &= ~ORBIT;
        if (zone_temp > effective.yellow) band |= YLBIT;
        if (zone_temp <= effective.yellow - setpoints.hysteresis) band &= ~YLBIT;
        // Green and spring green exist only while occupied; an unoccupied zone with no other bit
        // set shows grey.
        if (input_occupied) {
            band |= GRBIT;
            if (zone_temp > effective.free_cooling) band |= SGBIT;
            if (zone_temp <= effective.free_cooling - setpoints.hysteresis) band &= ~SGBIT;
        } else {
            band &= ~GRBIT;
            band &= ~SGBIT;
        }
        if (zone_temp < effective.light_blue) band |= LBBIT;
        if (zone_temp >= effective.light_blue + setpoints.hysteresis) band &= ~LBBIT;
        if (zone_temp < effective.dark_blue) band |= DBBIT;
        if (zone_temp >= effective.dark_blue + setpoints.hysteresis) band &= ~DBBIT;
        if (zone_temp < effective.heating_alarm) band |= HABIT;
        if (zone_temp >= effective.heating_alarm + setpoints.hysteresis) band &= ~HABIT;

        /* 6) create simplified color */
        if ((band & HABIT) != 0) simcolor = CPC_HRED;
        else if ((band & CABIT) != 0) simcolor = CPC_CRED;
        else if ((band & DBBIT) != 0) simcolor = CPC_DKBLUE;
        else if ((band & ORBIT) != 0) simcolor = CPC_ORANGE;
        else if ((band & LBBIT) != 0) simcolor = CPC_LTBLUE;
        else if ((band & YLBIT) != 0) simcolor = CPC_YELLOW;
        else if ((band & SGBIT) != 0) simcolor = CPC_SPKGR;
        else if ((band & GRBIT) != 0) simcolor = CPC_GREEN;
        else simcolor = CPC_GREY;

        /* 7) provide outputs */
        exec.setColor(simcolor);
        // The color chain above ranks alarms first, then dark blue and orange, light blue and
        // yellow, spring green, green and grey.
        exec.provideAnalogWire(simcolor);
        exec.provideAnalogWire(effective.light_blue);
        exec.provideAnalogWire(effective.yellow);
        if(bNSOC)
        {
            // True only when unoccupied and not grey, and the side the color lies on (below green
            // for heating, above spring green for cooling) is at its unoccupied setpoint.
            exec.provideDigitalWire(simcolor != CPC_GREY && (nsb & NSB_UNOCC) != 0
                    && (simcolor < CPC_GREEN && (nsb & NSB_HEATSP) != 0 || simcolor > CPC_SPKGR && (nsb & NSB_COOLSP) != 0));
        }
    }
}
