/*
 * Computes a zone's effective heating and cooling setpoints on each run, sorts the zone
 * temperature into a colored comfort band, and learns a heating and a cooling capacity across
 * unoccupied periods. execute reads the x-data byte and the input wires in a fixed order. It then
 * takes the occupied setpoints or ramps the unoccupied ones by time remaining, applies demand shed
 * and shifts, and derives the band edges from the widths. It also updates the hysteresis band bits
 * that pick the color. It then calls AOSLearnX1, which latches the side the zone drifted to while
 * unoccupied and, on the first occupied run afterwards, calls AOSTrimAndRespX1 to adjust the
 * learned capacities. Private fields carry the band bits, drift flags and learning history from
 * one run to the next.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.EffectiveSetpoints;
import com.callazo.green.gcp.executor.datatypes.Setpoints;

public class MbSetp1x1 extends Microblock {
    // inputs
    // format: op info (x-data), outside temp, occupancy, time until occupied, zone temperature, optional extras

    // outputs
    // format: simplified color, heating setpoint, cooling setpoint, optional night setback, learned capacities

    public int simcolor;

    // publics
    // Premium input variables
    public Setpoints setpoints = new Setpoints();
    /**
     * Capacity setpoints; when one differs from the last value seen, AOSLearnX1 resets the learned
     * capacity to it, and a zero setpoint forces the learned value to zero at each trim.
     */
    public float cooling_capacity;
    public float heating_capacity;
    /**
     * When a design temperature equals the bias (65, or 18 with the metric option), that side's
     * ramp is squared off, which also keeps the rate formula from dividing by zero.
     */
    public float cooling_design_temp;
    public float heating_design_temp;
    /**
     * Respond amounts are subtracted from a learned capacity when the highest (heating) or lowest
     * (cooling) unoccupied zone temperature stayed beyond the matching band edge; the trim amounts
     * below are added instead when the zone drifted to that side but no respond matched.
     */
    public float heating_alarm_respond;
    public float dark_blue_respond;
    public float light_blue_respond;
    public float heating_trim;
    public float cooling_trim;
    public float yellow_respond;
    public float orange_respond;
    public float cooling_alarm_respond;
    // Premium output variable
    public EffectiveSetpoints effective = new EffectiveSetpoints();
    // Premium local and input variables
    public float zone_temp;
    // Premium AOS results
    public float learned_cooling_capacity;
    /**
     * Capacities the ramps actually use on this run: the learned values, scaled by the percent
     * inputs and clamped when more than 10 wires are connected.
     */
    public float adjusted_cooling_capacity;
    public float learned_heating_capacity;
    public float adjusted_heating_capacity;

    // inputs, other than preceding
    public float input_outside_temp;
    public boolean input_occupied;
    public float input_for;
    public float input_zone_temp;
    // additional inputs, predicated on number of input wires
    public float input_demand_level;
    public float input_heat_adjust;
    public float input_cool_adjust;
    public boolean input_heat_os_inhibit;
    public boolean input_cool_os_inhibit;
    public float input_heat_cap_percent;
    public float input_cool_cap_percent;
    public boolean input_learn_inhibit;

    //
    // vars
    //
    private byte pVars_band;
    /**
     * AOS state bits: whether the last run was occupied, which side the zone drifted to while
     * unoccupied, and whether the first occupancy has passed so that learning may run.
     */
    private byte pVars_fcap;

    private float pHist_rCcln;            // learned cooling capacity
    private float pHist_rCcpa;            // last cooling capacity setpoint
    private float pHist_rHcln;            // learned heating capacity
    private float pHist_rHcpa;            // last heating capacity setpoint

    private float pHist_rHeatingHigh;     // highest unoccupied zone temp while heating
    private float pHist_rCoolingLow;      // lowest unoccupied zone temp while cooling

    private boolean pHist_fLearningInhibited; // intervention detected
    private boolean pHist_fCosiInterference;  // cooling limits interference
    private boolean pHist_fHosiInterference;  // heating limits interference

    // x-data option definitions
    private static final int SETPT_TYPE = 127;

    /**
     * High bit of the x-data byte; when it is set, the rate denominator uses a bias of 18 instead
     * of 65.
     */
    private static final int SETPT_METRIC = 128;

    // pVars_band definitions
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
     * output relies on this numeric order.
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
     * Set only while unoccupied, when a side's effective setpoint equals its unoccupied setpoint
     * exactly, meaning no ramp toward occupancy is active on that side.
     */
    private static final int NSB_HEATSP = 2;
    private static final int NSB_COOLSP = 4;

    // AOS definitions
    // pVars_fcap definitions
    private static final int AOS_OCCLAST = 128;
    /**
     * At most one of the two drift bits is latched per unoccupied period, and both are cleared
     * once trim and respond has run.
     */
    private static final int AOS_UNOCCHT = 64;
    private static final int AOS_UNOCCCL = 32;
    private static final int AOS_LEARNOK = 1;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception {
        int options;
        float rTimeBase;
        boolean bNSOC;
        byte nsb = 0;
        boolean bOptPresent = false;

        /* get x-data */
        options = exec.consumeXDataByte();
        // The low seven bits select the variant; only the value equal to SETPT_HAS_NS_OUT adds the
        // night-setback digital output.
        bNSOC = (options & 0x7f) == Microblock.SETPT_HAS_NS_OUT;

        bOptPresent = (options & SETPT_METRIC) == 128;

        /* Now consume inputs */
        input_outside_temp = exec.consumeAnalogWire();
        input_occupied = exec.consumeDigitalWire();
        input_for = exec.consumeAnalogWire();
        input_zone_temp = exec.consumeAnalogWire();

        // Each consume call takes the next wire, so the optional branch must follow the four
        // required reads and keep its internal order.
        if (exec.getNumberOfInputWires() == 5) {
            // learn inhibit only
            input_learn_inhibit = exec.consumeDigitalWire();
        } else if(exec.getNumberOfInputWires() == 6) {
            // demand level plus learn inhibit
            input_demand_level = exec.consumeAnalogWire();
            input_learn_inhibit = exec.consumeDigitalWire();
        } else if(exec.getNumberOfInputWires() == 12) {
            // all optional inputs
            input_demand_level = exec.consumeAnalogWire();
            input_heat_adjust = exec.consumeAnalogWire();
            input_cool_adjust = exec.consumeAnalogWire();
            input_heat_os_inhibit = exec.consumeDigitalWire();
            input_cool_os_inhibit = exec.consumeDigitalWire();
            input_heat_cap_percent = exec.consumeAnalogWire();
            input_cool_cap_percent = exec.consumeAnalogWire();
            input_learn_inhibit = exec.consumeDigitalWire();
        }
        // Ramps start from the capacities learned at the last trim, not from the capacity
        // setpoints, so a newly learned value takes effect in the next unoccupied period.
        float rCcap=pHist_rCcln;
        float rHcap=pHist_rHcln;
        zone_temp = input_zone_temp;

        // Each capacity is scaled by its percent and clamped; for example, a learned 2.0 at 50%
        // gives 1.0, while 0% gives 0.0625 rather than zero because of the clamp.
        if(exec.getNumberOfInputWires() > 10)
        {
            float rValue = rCcap * input_cool_cap_percent / 100.0f;
            rValue = ClampXCapX1(rValue);
            rCcap = rValue;
            rValue = rHcap * input_heat_cap_percent / 100.0f;
            rValue = ClampXCapX1(rValue);
            rHcap = rValue;
        }
        adjusted_cooling_capacity = rCcap;
        adjusted_heating_capacity = rHcap;

        /* 0) if occupied, occupied setpoints */
        if (input_occupied) {
            effective.yellow = setpoints.occupied_cooling;
            effective.light_blue = setpoints.occupied_heating;
        } else {

            /* 1) calculate unoccupied setpoints */
            // set NSOC display
            float rOABias = bOptPresent ? 18.0f : 65.0f;
            nsb |= NSB_UNOCC;

            // rTimeBase runs from 1 when occupancy is due now down to 0 at 720 or more; for
            // example, input_for 360 gives (720-360)/720 = 0.5.
            rTimeBase = Math.min(input_for, 720f);
            rTimeBase = (720f - rTimeBase) / 720f;  // for ramping setpoints

            /* unoccupied cooling */
            {
                float rRise = (setpoints.occupied_cooling - setpoints.unoccupied_cooling);

                // effective.yellow still holds the previous run's value here, so a zero left there
                // squares off the curve, as do a zero rise and a design temperature equal to the
                // bias.
                if (effective.yellow == 0f || rRise == 0f || cooling_design_temp == rOABias) {

                    effective.yellow = setpoints.unoccupied_cooling;           // square off curve

                } else {
                    float r2;                               // design rate
                    float r;
                    // Example: capacity 2, design 95, outside 85 and bias 65 give 2*10/30 = 0.667
                    // per hour.
                    r2 = rCcap * (cooling_design_temp - input_outside_temp) / (cooling_design_temp - rOABias); // learned rate of rise per hour
                    r = setpoints.unoccupied_cooling + rTimeBase * rRise;                  // time-based direction
                    // The setpoint is kept no lower than the point from which the occupied
                    // setpoint can still be reached at rate r2, and no higher than the unoccupied
                    // setpoint.
                    r = Math.min(Math.max(r, setpoints.occupied_cooling + r2 * input_for / 60.0f), setpoints.unoccupied_cooling);         // cap against capacity and target
                    // curve it at the target
                    float rTemp = r - setpoints.unoccupied_cooling;
                    // Bends the value toward the occupied end; with occupied 75, unoccupied 85,
                    // input_for 360 and the rate above, r is 80, rTemp is -5 and r2 is 80 - 5*0.5
                    // = 77.5, while input_for 0 gives 75 and 720 gives 85.
                    r2 = r + rTemp * (1f - rTemp / rRise);

                    /* check for cooling against lowest temperature */
                    if (zone_temp < pHist_rCoolingLow) pHist_rCoolingLow = zone_temp;
                    if (input_cool_os_inhibit) {
                        pHist_fCosiInterference = true;
                        r2 = setpoints.unoccupied_cooling;
                    }

                    effective.yellow = r2;
                    // A learn inhibit seen during either ramp blocks all capacity changes at the
                    // next trim.
                    if(input_learn_inhibit) pHist_fLearningInhibited = true;
                }
            }
            /* unoccupied heating */
            {
                float rRise = (setpoints.occupied_heating - setpoints.unoccupied_heating);

                if (effective.light_blue == 0.0f || rRise == 0f || heating_design_temp == rOABias)
                    effective.light_blue = setpoints.unoccupied_heating;           // square off curve
                else {
                    float r2;                               // design rate
                    float r;
                    r2 = rHcap * (heating_design_temp - input_outside_temp) / (heating_design_temp - rOABias);// learned rate
                    r = setpoints.unoccupied_heating + rTimeBase * rRise;                  // time-based direction
                    // Mirrors cooling. With occupied 70, unoccupied 60 and input_for 360, r is 65
                    // when capacity does not cap it, rTemp is 5 and the result is 65 + 5*0.5 =
                    // 67.5.
                    r = Math.max(Math.min(r, setpoints.occupied_heating - r2 * input_for / 60.0f), setpoints.unoccupied_heating);          // cap against capacity and target
                    float rTemp = r - setpoints.unoccupied_heating;
                    r2 = r + rTemp * (1f - rTemp / rRise);

                    /* check for heating against highest temperature */
                    if (zone_temp > pHist_rHeatingHigh) pHist_rHeatingHigh = zone_temp;
                    if (input_heat_os_inhibit) {
                        pHist_fHosiInterference = true;
                        r2 = setpoints.unoccupied_heating;
                    }

                    effective.light_blue = r2;                    // curved rate
                    if(input_learn_inhibit) pHist_fLearningInhibited = true;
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

        /* 5) analyze band values and adjust pVars_band */
        if (zone_temp > effective.cooling_alarm) pVars_band |= CABIT;
        if (zone_temp <= effective.cooling_alarm - setpoints.hysteresis) pVars_band &= ~CABIT;
        if (zone_temp > effective.orange) pVars_band |= ORBIT;
        if (zone_temp <= effective.orange - setpoints.hysteresis) pVars_band &= ~ORBIT;
        if (zone_temp > effective.yellow) pVars_band |= YLBIT;
        if (zone_temp <= effective.yellow - setpoints.hysteresis) pVars_band &= ~YLBIT;
        // Green and spring green exist only while occupied, so an unoccupied zone with no other
        // bit set shows grey.
        if (input_occupied) {
            pVars_band |= GRBIT;
            if (zone_temp > effective.free_cooling) pVars_band |= SGBIT;
            if (zone_temp <= effective.free_cooling - setpoints.hysteresis) pVars_band &= ~SGBIT;
        } else {
            pVars_band &= ~GRBIT;
            pVars_band &= ~SGBIT;
        }
        if (zone_temp < effective.light_blue) pVars_band |= LBBIT;
        if (zone_temp >= effective.light_blue + setpoints.hysteresis) pVars_band &= ~LBBIT;
        if (zone_temp < effective.dark_blue) pVars_band |= DBBIT;
        if (zone_temp >= effective.dark_blue + setpoints.hysteresis) pVars_band &= ~DBBIT;
        if (zone_temp < effective.heating_alarm) pVars_band |= HABIT;
        if (zone_temp >= effective.heating_alarm + setpoints.hysteresis) pVars_band &= ~HABIT;

        /* 6) create simplified color */
        if ((pVars_band & HABIT) != 0) simcolor = CPC_HRED;
        else if ((pVars_band & CABIT) != 0) simcolor = CPC_CRED;
        else if ((pVars_band & DBBIT) != 0) simcolor = CPC_DKBLUE;
        else if ((pVars_band & ORBIT) != 0) simcolor = CPC_ORANGE;
        else if ((pVars_band & LBBIT) != 0) simcolor = CPC_LTBLUE;
        else if ((pVars_band & YLBIT) != 0) simcolor = CPC_YELLOW;
        else if ((pVars_band & SGBIT) != 0) simcolor = CPC_SPKGR;
        else if ((pVars_band & GRBIT) != 0) simcolor = CPC_GREEN;
        else simcolor = CPC_GREY;

        /* 6b) execute AOS machine */
        AOSLearnX1();

        /* 7) provide outputs */
        exec.setColor(simcolor);
        // The color chain above ranks the alarms first, then dark blue and orange, light blue and
        // yellow, spring green, green and grey. Outputs follow in order: color, heating setpoint,
        // cooling setpoint, the optional night-setback bit, then the learned heating and cooling
        // capacities, which already include any trim made on this run.
        exec.provideAnalogWire(simcolor);
        exec.provideAnalogWire(effective.light_blue);
        exec.provideAnalogWire(effective.yellow);
        if(bNSOC)
        {
            // True only when unoccupied and not grey, and when the side the color lies on (below
            // green for heating, above spring green for cooling) sits at its unoccupied setpoint.
            exec.provideDigitalWire(simcolor != CPC_GREY && (nsb & NSB_UNOCC) != 0
                    && (simcolor < CPC_GREEN && (nsb & NSB_HEATSP) != 0 || simcolor > CPC_SPKGR && (nsb & NSB_COOLSP) != 0));
        }
        exec.provideAnalogWire(learned_heating_capacity);
        exec.provideAnalogWire(learned_cooling_capacity);
    }

    /**
     * Runs after the band bits are updated on each run, so the drift record and the trim both use
     * this run's bands; a changed capacity setpoint first overwrites both the learned value and
     * its history.
     */
    void AOSLearnX1()
    {
    // update learned if capacity setpoints change
        if(pHist_rCcpa != cooling_capacity)
            pHist_rCcpa = pHist_rCcln = learned_cooling_capacity = cooling_capacity;
        if(pHist_rHcpa != heating_capacity)
            pHist_rHcpa = pHist_rHcln = learned_heating_capacity = heating_capacity;

        // fill-in learning data
        if(input_occupied)
        {   // occupied; if first occupied, call for trim and respond
            // Trim and respond run once at each start of occupancy, against band edges already
            // computed on this run from the occupied setpoints.
            if((pVars_fcap & AOS_OCCLAST) == 0)
            {
                pVars_fcap |= AOS_OCCLAST;
                AOSTrimAndRespX1();
                // wait for next occupancy
                pVars_fcap &= ~(AOS_UNOCCHT | AOS_UNOCCCL);
            }
        }
        else
        {   // unoccupied; record which side the zone drifted to
            pVars_fcap &= ~AOS_OCCLAST; // no longer occupied-last
            // The first side the zone enters while unoccupied is latched; once one side is set the
            // other cannot be, so a period counts as heating or cooling but not both.
            if((pVars_fcap & AOS_UNOCCCL) == 0 && (pVars_band & (HABIT | DBBIT | LBBIT)) != 0)
                pVars_fcap |= AOS_UNOCCHT;
            else if((pVars_fcap & AOS_UNOCCHT) == 0 && (pVars_band & (CABIT | ORBIT | YLBIT)) != 0)
                pVars_fcap |= AOS_UNOCCCL;
        }
    }

    /**
     * The first call only sets AOS_LEARNOK, so learning starts at the second occupancy. Respond
     * checks run heating alarm, dark blue, light blue, cooling alarm, orange, then yellow, and
     * only the first match applies. A side is skipped after interference or a drift to the other
     * side.
     */
    void AOSTrimAndRespX1()
    {
        float rCCAP_LEARN, rHCAP_LEARN;
        boolean bHosi, bCosi;

        bHosi = pHist_fHosiInterference;
        bCosi = pHist_fCosiInterference;

        rCCAP_LEARN = pHist_rCcln;
        rHCAP_LEARN = pHist_rHcln;

        // validate learned capacities
        if((pVars_fcap & AOS_LEARNOK) != 0)
        {   // learnable; check for respond
            if(!pHist_fLearningInhibited)
            {
            // A smaller capacity gives a smaller r2 on the next heating ramp, so occupied_heating
            // minus r2 times the hours left is higher and a higher setpoint is allowed at the same
            // time remaining; cooling mirrors this.
            if(!bHosi && pHist_rHeatingHigh < effective.heating_alarm && (pVars_fcap & AOS_UNOCCCL) == 0)
                rHCAP_LEARN += -heating_alarm_respond;
            else if(!bHosi && pHist_rHeatingHigh < effective.dark_blue && (pVars_fcap & AOS_UNOCCCL) == 0)
                rHCAP_LEARN += -dark_blue_respond;
            else if(!bHosi && pHist_rHeatingHigh < effective.light_blue && (pVars_fcap & AOS_UNOCCCL) == 0)
                rHCAP_LEARN += -light_blue_respond;
            else if(!bCosi && pHist_rCoolingLow > effective.cooling_alarm && (pVars_fcap & AOS_UNOCCHT) == 0)
                rCCAP_LEARN += -cooling_alarm_respond;
            else if(!bCosi && pHist_rCoolingLow > effective.orange && (pVars_fcap & AOS_UNOCCHT) == 0)
                rCCAP_LEARN += -orange_respond;
            else if(!bCosi && pHist_rCoolingLow > effective.yellow && (pVars_fcap & AOS_UNOCCHT) == 0)
                rCCAP_LEARN += -yellow_respond;
            else // none call for respond; call for trim if appropriate
            {
                // Trim raises only the side that drifted, and since at most one drift bit is
                // latched, at most one side is trimmed.
                if(!bHosi && (pVars_fcap & AOS_UNOCCHT) != 0)
                    rHCAP_LEARN += heating_trim;
                if(!bCosi && (pVars_fcap & AOS_UNOCCCL) != 0)
                    rCCAP_LEARN += cooling_trim;
            }
            // always apply change to set cap
            rCCAP_LEARN = ClampXCapX1(rCCAP_LEARN);
            rHCAP_LEARN = ClampXCapX1(rHCAP_LEARN);
        }
    }
        else pVars_fcap |= AOS_LEARNOK;

        // reset unoccupied values to the unoccupied setpoints
        pHist_rHeatingHigh = setpoints.unoccupied_heating;
        pHist_rCoolingLow = setpoints.unoccupied_cooling;
        // reset interferences
        pHist_fLearningInhibited = pHist_fCosiInterference = pHist_fHosiInterference = false;
        // update setpoint change track variables AND apply zeroes for zero values
        if(cooling_capacity == 0) rCCAP_LEARN = 0;

        // A zero capacity setpoint forces zero, below the clamp minimum.
        if(heating_capacity == 0) rHCAP_LEARN = 0;

        // Stored both as history for the next ramps and in the fields sent on the output wires.
        learned_cooling_capacity = pHist_rCcln = rCCAP_LEARN;
        learned_heating_capacity = pHist_rHcln = rHCAP_LEARN;
        return;
    }

    //
// clamp X1 capacity value
//
    float ClampXCapX1(float prSrc)
    {
        // Example: 20 becomes 15.9375, 0 becomes 0.0625, and 3.5 passes through.
        if(prSrc < 0.0625f) return 0.0625f;
        if(prSrc > 15.9375f) return 15.9375f;
        return prSrc;
    }

}
