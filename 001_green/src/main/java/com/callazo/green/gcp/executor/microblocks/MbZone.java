package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.SecondsTimer;

public class MbZone extends Microblock {

    private static final float K1 = 5.0f; // default P tuning value
    private static final float RISE_FALL_THRESHOLD = 50.0f; // derivative output that separates rising from falling temperature
    private static final int PID_INTERVAL = 60; // PID evaluation period in seconds
    private static final int COOL_LOOP_GAIN     = 5; // default cool loop gain
    private static final int HEAT_LOOP_GAIN     = 5; // default heat loop gain
    private static final int COOL_MINMAX_DIV    = 12; // default cooling zone min/max divisor
    private static final int HEAT_MINMAX_DIV    = 12; // default heating zone min/max divisor
    private static final float K2 = 5.0f; // default P tuning value
    private static final float RATIO_YA      = 0.0f; // lower end of the proportional output range
    private static final float RATIO_YB      = 200.0f; // upper end of the proportional output range
    private static final int	PID_DIRECT  = 0x0001; // Direct acting loop
    private static final int	PID_ACTIVE   = 0x0002; // Activate control
    private static final int PID_USEOLDI    = 0x0004; // overflow protection flag

    // Parameters
    public int cooling_loop_gain;
    public int heating_loop_gain;
    public float tolerance;
    public int cooling_min_max_div;
    public int heating_min_max_div;
    public int cooling_hysteresis;
    public int heating_hysteresis;
    public float cooling_deadband;
    public float heating_deadband;
    public int start_before_occupancy;
    public boolean use_metric;

    // Status values
    public int cooling_percent;
    public int heating_percent;
    public boolean unocc_heat_cool;
    public float cooling_setpoint;
    public float heating_setpoint;
    public float zone_temp;
    public float cooling_pterm;
    public float heating_pterm;
    public float cooling_iterm;
    public float heating_iterm;
    public float cooling_output;
    public float heating_output;
    public boolean max_cool_enabled;
    public boolean min_cool_enabled;
    public boolean max_heat_enabled;
    public boolean min_heat_enabled;

    // Wire inputs
    public boolean input_occ;
    public float input_for;
    public float input_zone;
    public float input_htsp;
    public float input_clsp;
    // Wire outputs
    private float output_rCPct;
    private float output_rHPct;

    private MutableBoolean var_blMaxCool      = new MutableBoolean(); // Max cool enabled
    private MutableBoolean var_blMinCool      = new MutableBoolean(); // Min cool enabled
    private MutableBoolean var_blMaxHeat      = new MutableBoolean(); // Max heat enabled
    private MutableBoolean var_blMinHeat      = new MutableBoolean(); // Min heat enabled
    private MutableInt var_bUHC = new MutableInt(); // unoccupied heat or cool latch
    private boolean var_blGo_P; // proportional control enabled
    private boolean var_blGo_I; // integral control enabled before occupancy
    private boolean var_blGo_PID; // PID control enabled
    private MutableBoolean var_blABOVEc = new MutableBoolean();   // A-above-B TRIP boolean
    private MutableBoolean var_blBELOWc = new MutableBoolean();   // A-below-B TRIP boolean
    private MutableBoolean var_blEQUALc = new MutableBoolean();   // A-equal-B TRIP boolean
    private MutableBoolean var_blABOVEh = new MutableBoolean();   // A-above-B TRIP boolean
    private MutableBoolean var_blBELOWh = new MutableBoolean();   // A-below-B TRIP boolean
    private MutableBoolean var_blEQUALh = new MutableBoolean();   // A-equal-B TRIP boolean
    private MutableBoolean var_blCDB = new MutableBoolean(); // cooling deadband trip
    private MutableBoolean var_blHDB = new MutableBoolean(); // heating deadband trip
    private MutableBoolean var_blClSp = new MutableBoolean(); // above cooling SP trip
    private MutableBoolean var_blHtSp = new MutableBoolean(); // below heating SP trip
    private float var_rIn_pidIc; // process value of the cooling integral PID
    private float var_rIn_pidIh; // process value of the heating integral PID
    private tHIST2 var_histSpTst = new tHIST2(); // (SP Detector) working history
    private tHIST2 var_histMaxCool = new tHIST2();   // Max Cool working history
    private tHIST2 var_histMaxHeat = new tHIST2();   // Max Heat working history
    private tHIST2 var_histMinCool = new tHIST2();   // Min Cool working history
    private tHIST2 var_histMinHeat = new tHIST2();   // Min Heat working history
    private boolean var_blSpTst; // (SP Detector) reset input of the setpoint history

    private MutableInt var_bL1 = new MutableInt();
    private float var_rIc; // PID output
    private float var_rDc; // PID Derivative Value
    private float var_rIh; // PID output
    private float var_rDh; // PID Derivative Value
    private tPID var_pidDc = new tPID();
    private tPID var_pidIc = new tPID();
    private tPID var_pidDh = new tPID();
    private tPID var_pidIh = new tPID();
    private tHIST2 hist_SpTst = new tHIST2();
    private tHIST2 hist_MaxCool = new tHIST2();   // Max Cool saved history
    private tHIST2 hist_MaxHeat = new tHIST2();   // Max Heat saved history
    private tHIST2 hist_MinCool = new tHIST2();   // Min Cool saved history
    private tHIST2 hist_MinHeat = new tHIST2();   // Min Heat saved history

    class tLOGOUTPUT {
        float rOut;
        String uTimeOutput = "*:*:*:*";
        String uDateOutput = "* * * *";
        String uTimeReset = "*:*:*:*";
        String uDateReset = "* * * *";

        public void copyFrom(tLOGOUTPUT other) {
            rOut = other.rOut;
            uTimeOutput = other.uTimeOutput;
            uDateOutput = other.uDateOutput;
            uTimeReset = other.uTimeReset;
            uDateReset = other.uDateReset;
        }
    }

    class tHIST2 {
        tLOGOUTPUT tlogCrnt = new tLOGOUTPUT();
        tLOGOUTPUT tlogPrev = new tLOGOUTPUT();
        MutableBoolean blLastStateReset = new MutableBoolean();

        public void copyFrom(tHIST2 other) {
            tlogCrnt.copyFrom(other.tlogCrnt);
            tlogPrev.copyFrom(other.tlogPrev);
            blLastStateReset.value = other.blLastStateReset.value;
        }
    }

    class MutableInt {
        int value;
    }

    class MutableFloat {
        float value;
    }

    class MutableBoolean {
        boolean value;
    }

    static class tPIDPARS {
        float rPgain;
        float rIgain;
        float rDgain;
        float rBias;
        int bPeriod;
        boolean fHoldIerr;
    }

    static class tPIDSTAT {
        float rPv;
        float rCv;
        float rSp;
        float rPerr;
        float rIerr;
        float rDerr;
        float rGap;
        byte fFlags;
    }

    static class tPIDVARS {
        SecondsTimer tmTimer;
        float rCv;
    }

    static class tPID {
        tPIDPARS pPidPars = new tPIDPARS();
        tPIDSTAT pPidStat = new tPIDSTAT();
        tPIDVARS pPidVars = new tPIDVARS();
    }

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        // Parameters
        final int par_bCLG = cooling_loop_gain;       // cool loop gain (0 = default)
        final int par_bHLG = heating_loop_gain;       // heat loop gain (0 = default)
        final float par_rMG = tolerance;
        final int par_bCMMD = cooling_min_max_div;    // cooling zone min/max divisor (0 = default)
        final int par_bHMMD = heating_min_max_div;    // heating zone min/max divisor (0 = default)

        final int par_bCMGH = cooling_hysteresis;     // Cooling Max/Min Green Hysteresis %
        final int par_bHMGH = heating_hysteresis;      // Heating Max/Min Green Hysteresis %
        final float par_rCDB = cooling_deadband;
        final float par_rHDB = heating_deadband;
        final int par_bB4O  = start_before_occupancy;
        final boolean par_bMET = use_metric;    // temperatures are in degrees C

        // Define local variables, starting from the previous pass's outputs
        float stat_rCool = cooling_output;     // cooling output value
        float stat_rHeat = heating_output;     // heating output value

        // Collecting Input Data
        input_occ = exec.consumeDigitalWire();
        input_for   = exec.consumeAnalogWire();
        input_zone = exec.consumeAnalogWire();
        input_htsp = exec.consumeAnalogWire();
        input_clsp = exec.consumeAnalogWire();

        // On the first pass the histories are restored from their saved copies and the PID timers
        // are created. The outputs then carry their previous field values, 0 for a new block.
        if (!exec.isInitialized())
        {
            // First pass: restore histories and create the PID timers
            Hist2(0.0f, false, var_histSpTst, hist_SpTst, null, null, exec);
            Hist2(0.0f, false, var_histMaxCool, hist_MaxCool, null, null, exec);
            Hist2(0.0f, false, var_histMaxHeat, hist_MaxHeat, null, null, exec);
            Hist2(0.0f, false, var_histMinCool, hist_MinCool, null, null, exec);
            Hist2(0.0f, false, var_histMinHeat, hist_MinHeat, null, null, exec);
            PID2(0, 0.0f, 0.0f, false, var_pidDc, exec);
            PID2(0, 0.0f, 0.0f, false, var_pidIc, exec);
            PID2(0, 0.0f, 0.0f, false, var_pidDh, exec);
            PID2(0, 0.0f, 0.0f, false, var_pidIh, exec);
        }
        else
        {
            MutableFloat rSpCrnt = new MutableFloat(); // current output value of the setpoint history
            MutableFloat rSpPrev = new MutableFloat(); // previous output value of the setpoint history
            float rZone = input_zone;
            float rClSp = input_clsp;
            float rHtSp = input_htsp;

            float rMaintainGreen = 0.75f * par_rMG;
            float rMaintainGreenHyst = 0.25f * par_rMG;
            // Error is scaled into Fahrenheit-sized degrees when metric, e.g. a 1 °C error becomes
            // 1.8, so the tolerance, deadbands and K1 apply in those units.
            float rMetricFactor =  ((par_bMET)?1.8f:1.0f)
                    , rERRORc = (rZone - rClSp)  * rMetricFactor
                    , rERRORh = (rZone - rHtSp)  * rMetricFactor;

            // Each band trips at 0.75 of the tolerance and releases 0.25 inside it. For example,
            // tolerance 4 trips max cool at an error above 3 and releases at or below 2.
            boolean blMaxCool = Trip(Microblock.TRIP_GT, rERRORc, rMaintainGreen, rMaintainGreenHyst, var_blMaxCool)
                    , blMinCool = Trip(Microblock.TRIP_LT, rERRORc, -rMaintainGreen, rMaintainGreenHyst, var_blMinCool)
                    , blMaxHeat = Trip(Microblock.TRIP_LT, rERRORh, -rMaintainGreen, rMaintainGreenHyst, var_blMaxHeat)
                    , blMinHeat = Trip(Microblock.TRIP_GT, rERRORh, rMaintainGreen, rMaintainGreenHyst, var_blMinHeat);


            // The deadband holds when the zone sits exactly on the setpoint, or just on the
            // comfort side within the deadband width. Each Trip state here persists between
            // passes.
            boolean blABOVEc = Trip(Microblock.TRIP_GT, rERRORc, 0.0f, 0.0f, var_blABOVEc), blBELOWc = Trip(Microblock.TRIP_LT, rERRORc, 0.0f, 0.0f, var_blBELOWc), blEQUALc = Trip(Microblock.TRIP_EQ, rERRORc, 0.0f, 0.0f, var_blEQUALc), blABOVEh = Trip(Microblock.TRIP_GT, rERRORh, 0.0f, 0.0f, var_blABOVEh), blBELOWh = Trip(Microblock.TRIP_LT, rERRORh, 0.0f, 0.0f, var_blBELOWh), blEQUALh = Trip(Microblock.TRIP_EQ, rERRORh, 0.0f, 0.0f, var_blEQUALh), blCDB = Trip(Microblock.TRIP_GT, rERRORc, -par_rCDB, 0.0f, var_blCDB), blHDB = Trip(Microblock.TRIP_LT, rERRORh, par_rHDB, 0.0f, var_blHDB), blDEADBDc =  (blEQUALc  ||  (blBELOWc  &&  blCDB)), blDEADBDh =  (blEQUALh  ||  (blABOVEh  &&  blHDB));

            boolean occ          = input_occ
                    , blTooHot      = Trip(Microblock.TRIP_GT, rZone, rClSp, 0.0f, var_blClSp)
                    , blTooCold     = Trip(Microblock.TRIP_LT, rZone, rHtSp, 0.0f, var_blHtSp)
                    , blTooHotOrCold = (blTooHot  ||  blTooCold);

            // Use default values if PAR_bCLG/PAR_bHLG are set to 0.
            float rCLG = (par_bCLG != 0) ? par_bCLG : COOL_LOOP_GAIN
                    , rHLG = (par_bHLG != 0) ? par_bHLG : HEAT_LOOP_GAIN
                    , rCMMD = (par_bCMMD != 0)?par_bCMMD:COOL_MINMAX_DIV
                    , rHMMD = (par_bHMMD != 0)?par_bHMMD:HEAT_MINMAX_DIV

                    , stat_rClSp = input_clsp
                    , stat_rHtSp = input_htsp
                    , stat_rZone = input_zone

            ;

            // Binary Outputs.
            boolean stat_bMxCl = blMaxCool;
            boolean stat_bMnCl = blMinCool;
            boolean stat_bMxHt = blMaxHeat;
            boolean stat_bMnHt = blMinHeat;

            // SP-Detector block.
            float rDelta         = rClSp - rHtSp;
            // The setpoint history resets on the pass after the setpoint spread changes, because
            // var_blSpTst is computed after this call. It therefore records the new spread one
            // pass late, and rSpPrev keeps the spread before it.
            Hist2(rDelta, var_blSpTst, var_histSpTst, hist_SpTst, rSpCrnt, rSpPrev, exec);
            var_blSpTst = ((rDelta - rSpCrnt.value) != 0.0);
            // A shrinking spread counts as converging. It can latch PID control while the zone is
            // out of band, and only occupancy clears that latch.
            boolean blSpConverge = (rSpCrnt.value    - rSpPrev.value) < 0.0f;

            var_blGo_PID = Latch((blSpConverge && blTooHotOrCold),
                    (occ),
                    var_bL1) || (occ);

            // The unoccupied heat/cool latch sets on the rising edge of an out-of-band zone while
            // unoccupied. It clears only once both min-cool and min-heat trip.
            boolean stat_bUHC = Latch(
                    (!occ  &&  blTooHotOrCold),
                    (blMinCool  &&  blMinHeat),
                    var_bUHC);

            var_blGo_P = (occ || stat_bUHC);

            // Integral pre-start runs while unoccupied and input_for is below
            // start_before_occupancy.
            var_blGo_I = ((!occ) && (input_for < par_bB4O));

            // PID Control.
            // PID blocks are evaluated at a PID_INTERVAL time factor.
            InitParsPID(var_pidDc,0.0f, 0.0f, 10.0f, 50, PID_INTERVAL, false);
            InitParsPID(var_pidDh,0.0f, 0.0f, 10.0f, 50, PID_INTERVAL, false);
            InitParsPID(var_pidIc, 0.0f, 1.0f, 0.0f, 100, PID_INTERVAL, false);
            InitParsPID(var_pidIh, 0.0f, 1.0f, 0.0f, 100, PID_INTERVAL, false);

            // Dc (Cooling) and Dh (Heating) derivative PIDs
            var_rDc = PID2( Microblock.PID_DA,  rZone,  rClSp, var_blGo_PID || var_blGo_I,  var_pidDc, exec);
            var_rDh = PID2( Microblock.PID_RA,  rZone , rHtSp, var_blGo_PID || var_blGo_I,  var_pidDh, exec);

            // P – Proportional
            if (!(var_blGo_P || var_blGo_PID)){
                // When neither P nor PID control is enabled, the errors are forced to the end of
                // the Ratio range so both P terms come out as 0.
                rERRORc =  -K1;
                rERRORh =   K1;
            }
            // Maps error -K1..+K1 linearly onto 0..200, clamped at both ends. For example, rERRORc
            // = 0 gives 100 and rERRORc = 2.5 gives 150. Heating swaps the X ends, so a negative
            // error raises its P term.
            float   stat_rPc    = Ratio( rERRORc,    -K1,   K1,   RATIO_YA,    RATIO_YB);
            // Heating uses the same mapping with the X ends swapped, so a zone below the heating
            // setpoint gives a P term above 100.
            float    stat_rPh    = Ratio( rERRORh,     K1,  -K1,  RATIO_YA,   RATIO_YB);

            // The D-only PIDs have bias 50, so an output of 50 means no change in gap. For
            // cooling, above 50 means the zone is warming relative to the setpoint; heating is
            // reverse acting, so the sense flips. Exactly 50 is neither rising nor falling.
            boolean blRISINGc  =   (var_rDc > RISE_FALL_THRESHOLD);
            boolean blFALLINGc  =   (var_rDc < RISE_FALL_THRESHOLD);
            boolean blRISINGh  =   (var_rDh < RISE_FALL_THRESHOLD);
            boolean blFALLINGh  =   (var_rDh > RISE_FALL_THRESHOLD);

            // Cooling Sp
            float    c1 = (occ  &&  blFALLINGc)  ?   rClSp - rCLG/K2
                    :   rClSp + (rCLG * 2.0f)/K2;

            // The max-cool history latches 100 minus the cooling output from the previous pass
            // (stat_rCool starts every pass at the last cooling_output) on the rising edge of
            // blMaxCool. It is divided by the divisor with a floor of 3, e.g. 24/12 = 2, raised to
            // 3.
            float     c2    =  Hist2(100.0f - stat_rCool,   blMaxCool,    var_histMaxCool, hist_MaxCool, null,null, exec)  /  rCMMD;
            if (c2 < 3.0f)
                c2 = 3.0f;
            float    c3 =  c2  +  rClSp;
            if (!blMaxCool)
                c3 = c1;
            //
            float    c4 = (occ  &&  blRISINGc)  ?   rClSp + rCLG/K2
                    :   rClSp - (rCLG * 2.0f)/K2;

            // Same rule as c2, but latching the cooling output itself on the rising edge of
            // blMinCool.
            float    c5   =   Hist2(stat_rCool,    blMinCool,     var_histMinCool, hist_MinCool, null,null, exec) /  rCMMD;
            if (c5 < 3.0f)
                c5 = 3.0f;
            float    c6   =   rClSp - c5;
            if (!blMinCool)
                c6 = c4;
            // The cooling integral PID runs on the process value chosen in the previous pass
            var_rIc  = PID2(Microblock.PID_DA,  var_rIn_pidIc,  rClSp,  var_blGo_PID || var_blGo_I,  var_pidIc, exec);
            //
            var_rIn_pidIc    =   blDEADBDc?rClSp:(blBELOWc?c6:c3);
            //
            float   stat_rClI = var_blGo_PID  ?  var_rIc   -   100.0f  :  0.0f;
            //
            c1   =   stat_rPc  +  stat_rClI;
            if (c1   >   100.0f)
                c1   =   100.0f;
            else
            if (c1   <   0.0f)
                c1   =   0.0f;
            stat_rCool   =   c1;
            //
            output_rCPct   =  (occ && blMaxCool)       ?   100.0f
                    :((occ && blMinCool)  ?    0.0f  :   stat_rCool);

            // Heating Sp
            float h1     = (occ  &&  blRISINGh)   ?   rHtSp + rHLG/K2
                    :   rHtSp - (rHLG * 2.0f)/K2;

            float  h2    =  Hist2(100.0f - stat_rHeat,  blMaxHeat,   var_histMaxHeat, hist_MaxHeat, null,null, exec)  /  rHMMD;
            if (h2 < 3.0f)
                h2 = 3.0f;

            float  h3    =  rHtSp  -  h2;
            if (!blMaxHeat)
                h3 = h1;
            //
            float   h4   =  occ  &&  blFALLINGh  ?  rHtSp - rHLG/K2
                    :  rHtSp + (rHLG * 2.0f)/K2;
            float  h5    =  Hist2(stat_rHeat,    blMinHeat,    var_histMinHeat, hist_MinHeat, null,null, exec)  /  rHMMD;
            if (h5 < 3.0f)
                h5 = 3.0f;

            float   h6   =  rHtSp  +  h5;
            if (!blMinHeat)
                h6 = h4;
            // Heating chooses its integral process value before running PID2, unlike cooling, so
            // this pass's h3/h6 takes effect at once.
            var_rIn_pidIh    = (blDEADBDh?rHtSp:(blABOVEh?h6:h3));
            var_rIh  = PID2(Microblock.PID_RA, var_rIn_pidIh ,  rHtSp,  var_blGo_PID || var_blGo_I,  var_pidIh, exec);

            // Heating I output
            float   stat_rHtI   =   var_blGo_PID    ?   var_rIh   -   100.0f   :   0.0f;

            h1   =   stat_rPh   +   stat_rHtI;
            if (h1   >   100.0f)
                h1   =   100.0f;
            else
            if (h1   <   0.0f)
                h1   =   0.0f;
            stat_rHeat   =   h1;
            output_rHPct = (occ  &&  blMaxHeat)    ?   100.0f
                    :((occ  &&  blMinHeat)    ?    0.0f  :   stat_rHeat);

            // The (byte) cast keeps values 0..127 as they are but wraps 128..255 to negative;
            // outputs here reach 100 at most, so the percent stays 0..100 as long as the clamps
            // above hold.
            int    stat_bCPct      =   (byte)  output_rCPct;
            int     stat_bHPct      =   (byte)  output_rHPct;

            // Send Outputs.
            cooling_percent = stat_bCPct;
            heating_percent = stat_bHPct;
            unocc_heat_cool = stat_bUHC;
            cooling_setpoint = stat_rClSp;
            heating_setpoint = stat_rHtSp;
            zone_temp = stat_rZone;
            cooling_pterm = stat_rPc;
            heating_pterm = stat_rPh;
            cooling_iterm = stat_rClI;
            heating_iterm = stat_rHtI;
            cooling_output = stat_rCool;
            heating_output = stat_rHeat;
            max_cool_enabled = stat_bMxCl;
            min_cool_enabled = stat_bMnCl;
            max_heat_enabled = stat_bMxHt;
            min_heat_enabled = stat_bMnHt;
        }

        exec.provideAnalogWire(output_rCPct);
        exec.provideAnalogWire(output_rHPct);
    }

    /** Trip comparison with hysteresis.
     * <br>Type 19: state becomes true when <b>rIn</b> &gt; <b>rTrip</b>, false when <b>rIn</b> &lt;= (<b>rTrip</b> - <b>rHyst</b>).
     * <br>Type 20: state becomes true when <b>rIn</b> &lt; <b>rTrip</b>, false when <b>rIn</b> &gt;= (<b>rTrip</b> + <b>rHyst</b>).
     * <br>Type 21: state is (<b>rIn</b> == <b>rTrip</b>).
     * <br>Otherwise the previous state is kept.
     * @param pblState holds the state between calls
     * @return the new state
     */
    private boolean Trip(int  nType, float rIn, float rTrip, float rHyst, MutableBoolean pblState) {
        switch ( nType )
        {
            // With rHyst 0 this becomes a plain comparison, true above rTrip and false at or below
            // it.
            case Microblock.TRIP_GT:
                if ( rIn > rTrip )
                {
                    pblState.value = true;
                }
                else
                if ( rIn <= (rTrip - rHyst) )
                {
                    pblState.value = false;
                }
                // otherwise the previous state is kept
                break;

            case Microblock.TRIP_LT:
                if ( rIn < rTrip )
                {
                    pblState.value = true;
                }
                else
                if ( rIn >= (rTrip + rHyst) )
                {
                    pblState.value = false;
                }
                // otherwise the previous state is kept
                break;

            // Exact float equality, so it is rarely true for a measured value.
            case Microblock.TRIP_EQ:
                pblState.value = false;
                if ( rIn == rTrip )
                {
                    pblState.value = true;
                }
                break;
        }

        return( pblState.value );
    }

    /**
     * Set/reset latch triggered on the rising edge of the set input.
     * <br> Bit 1 of the state is the latched output, bit 2 remembers that the set input was on in the last call.
     * @param bReset clears the latched output; takes priority over bSet
     * @param pbState holds the state bits between calls
     * @return the latched output
     */
    boolean Latch(boolean bSet, boolean bReset, MutableInt pbState) {
        // Reset clears only the output bit, leaving the edge bit intact, so a set input that is
        // still held after a reset does not latch again until it goes low and returns.
        if ( bReset)
        {
            pbState.value &= ~1;
        }
        else
        if ( bSet )
        {
            // latch only on the rising edge of bSet
            if ( (pbState.value & 2) == 0 )
            { pbState.value |= 1; }
            pbState.value |= 2;
        }

        else
        {
            pbState.value &= ~2;
        }
        return( (pbState.value & 1) != 0);
    }

    float Hist2(float           rIn,
                boolean blReset,
                tHIST2        ptHist2STAT,
                tHIST2 ptHist2HIST,
                MutableFloat   prOutCrnt,
                MutableFloat   prOutPrev,
                MicroblockExecutionEnvironment exec) throws Exception {
        // On the first pass only restore the working copy from the saved history
        if ( ! exec.isInitialized())
        {
            ptHist2STAT.copyFrom(ptHist2HIST);
            return( 0.0f);
        }

        boolean bCrntResetState = blReset;
        // The current output is captured only on the reset input's rising edge; otherwise it
        // holds. The old current value moves to previous, and both are mirrored into the saved
        // history.
        if ( PositiveEdgeDetected(ptHist2STAT.blLastStateReset, bCrntResetState) )
        {
            ptHist2STAT.tlogPrev.copyFrom(ptHist2STAT.tlogCrnt);
            ptHist2HIST.tlogPrev.copyFrom(ptHist2STAT.tlogPrev);

            ptHist2STAT.tlogCrnt.uTimeReset = "*:*:*:*";
            ptHist2STAT.tlogCrnt.uDateReset = "* * * *";
            ptHist2HIST.tlogCrnt.uTimeReset = ptHist2STAT.tlogCrnt.uTimeReset;
            ptHist2HIST.tlogCrnt.uDateReset = ptHist2STAT.tlogCrnt.uDateReset;

            ptHist2STAT.tlogCrnt.rOut       = rIn;
            ptHist2STAT.tlogCrnt.uTimeOutput = "*:*:*:*";
            ptHist2STAT.tlogCrnt.uDateOutput = "* * * *";
            ptHist2HIST.tlogCrnt.rOut        = ptHist2STAT.tlogCrnt.rOut;
            ptHist2HIST.tlogCrnt.uTimeOutput = ptHist2STAT.tlogCrnt.uTimeOutput;
            ptHist2HIST.tlogCrnt.uDateOutput = ptHist2STAT.tlogCrnt.uDateOutput;
        }

        // Callers pass null when they need only the returned current value.
        if ( prOutPrev != null)
            prOutPrev.value = ptHist2STAT.tlogPrev.rOut;

        if ( prOutCrnt != null)
            prOutCrnt.value = ptHist2STAT.tlogCrnt.rOut;

        return( ptHist2STAT.tlogCrnt.rOut);
    }

    float Ratio(float    rIn
            , float    rXA
            , float    rXB
            , float    rYA
            , float    rYB)
    {

        float rX1;
        float rY1;
        float rX2;
        float rY2;

		// The endpoints are ordered so that rXA > rXB is allowed, which reverses the slope. If rXA
		// == rXB, every input falls in one of the clamps, so no division by zero occurs.
		if ( rXA > rXB )
		{
		    rX1 = rXB; rY1   = rYB;
		    rX2  = rXA; rY2   = rYA;
		}
		else
		{
		    rX1 = rXA; rY1   = rYA;
		    rX2  = rXB; rY2   = rYB;
	    }
		
		if ( rIn <= rX1 )
	        return( rY1);

	    if ( rIn >= rX2 )
	        return( rY2);

	    return( rY1   +
	                (
	                    ((rIn - rX1)*(rY2 - rY1))
	                    / (rX2 - rX1)
	                )
			);
  	}

    static float FltAbs(float f)
    {
        return( (f < 0.0f)?-f:f);
    }

    static boolean     ComputeCv(int  nType, tPID pPID)
    {
        // Type 39 negates the P+I+D sum before adding the bias, making the loop reverse acting.
        // The result is clamped to 0..100; e.g. bias 50 with sum -70 gives -20, clamped to 0 and
        // reported as out of bounds.
        float r = ( pPID.pPidStat.rPerr + pPID.pPidStat.rDerr + pPID.pPidStat.rIerr);
        if ( nType == Microblock.PID_RA )
            r = -r;
        r += pPID.pPidPars.rBias;
        boolean fOutOfBounds;
        if ( fOutOfBounds = (r < 0.0f) )
            r = 0.0f;
        else
        if ( fOutOfBounds = (r > 100.0f ) )
            r = 100.0f;
        pPID.pPidVars.rCv = r;
        return(fOutOfBounds);
    }

    /*
   PID Routine

   INPUT
    Loop type (38 direct, 39 reverse)
    Process Value
    Set Point
    Enable Input
    PID parameters and state

   OUTPUT
    Control value, 0 to 100
   */
    static float    PID2(int nType, float rPv, float rSp, boolean blGo, tPID                 pPID,
                         MicroblockExecutionEnvironment exec)
    {
        if ( ! exec.isInitialized())
        {
            pPID.pPidVars.tmTimer = new SecondsTimer(exec);
            return(0.0f);
        }

        if ( nType == Microblock.PID_DA )
            pPID.pPidStat.fFlags |= PID_DIRECT;
        else
            pPID.pPidStat.fFlags &= ~PID_DIRECT;

        // rGap is updated on every call, even when the timer has not expired, so the derivative
        // below sees only the change since the previous call, not since the previous evaluation.
        float rOldGap      = pPID.pPidStat.rGap;
        pPID.pPidStat.rGap          = rPv - rSp;
        pPID.pPidStat.rPv           = rPv;
        pPID.pPidStat.rSp           = rSp;

        // A disabled PID outputs 0, clears P, D and the output, and restarts its timer. The
        // integral is kept only when fHoldIerr is set, and every loop here passes false, so
        // disabling always resets it.
        if ( !blGo )
        {
            pPID.pPidStat.fFlags &= ~(PID_ACTIVE  |  PID_USEOLDI);

            pPID.pPidStat.rCv = pPID.pPidStat.rDerr = pPID.pPidStat.rPerr = pPID.pPidVars.rCv = 0.0f;
            if (!pPID.pPidPars.fHoldIerr) { pPID.pPidStat.rIerr = 0.0f; }

            pPID.pPidVars.tmTimer.clear();
            return( 0.0f);
        }
        else
        {
            pPID.pPidStat.fFlags |= (PID_ACTIVE);
        }

        if ( !pPID.pPidVars.tmTimer.expired() )
        {
            return(pPID.pPidVars.rCv = pPID.pPidStat.rCv);
        }
        else
        {
            pPID.pPidVars.tmTimer.period( pPID.pPidPars.bPeriod );  // restart the loop timer, period in seconds
        }

        pPID.pPidStat.rPerr  = pPID.pPidStat.rGap * pPID.pPidPars.rPgain;
        pPID.pPidStat.rDerr  = (pPID.pPidStat.rGap - rOldGap) * pPID.pPidPars.rDgain;

        float rOldIerr = pPID.pPidStat.rIerr;
        if ( pPID.pPidPars.rIgain != 0.0f )
        {
            pPID.pPidStat.rIerr += pPID.pPidStat.rGap * pPID.pPidPars.rIgain;
        }
        else
        {
            pPID.pPidStat.rIerr = 0.0f;
        }

        boolean fOutOfBounds = ComputeCv(nType, pPID);

        // Anti-windup: when the output is clamped and the integral grew, the first such pass only
        // arms PID_USEOLDI. A second consecutive one restores the previous integral and recomputes
        // the output. Any pass that is not out of bounds, or where the integral shrank, disarms
        // it.
        if ( fOutOfBounds  &&  FltAbs(pPID.pPidStat.rIerr)  >  FltAbs(rOldIerr) )
        {
            if ( (pPID.pPidStat.fFlags & PID_USEOLDI)!=0 )
            {
                pPID.pPidStat.rIerr   = rOldIerr;  // Using last integral error

                ComputeCv(nType, pPID);  // recompute CV with last integral error
            }
            else
                pPID.pPidStat.fFlags |= PID_USEOLDI;  // leave PID_USEOLDI SET
        }
        else
        {
            pPID.pPidStat.fFlags &= ~PID_USEOLDI;  // turn PID_USEOLDI OFF
        }

        return( pPID.pPidStat.rCv = pPID.pPidVars.rCv);
    }

    /**
     * This fills out information for PID Parameter Block
     *   rPgain   Value on P, proportional or K
     *   rIgain   Value on factor of I, integral
     *   rDgain  Derivative or D value
     *   rBias Offset Bias added to the output.
     *   <q>nInterval</q> evaluation period in seconds
     *   <q>blHoldIerr</q> true to keep the integral error while the PID is disabled.
     */
    static void InitParsPID( tPID pPID
            , float        rPGain
            , float        rIGain
            , float        rDGain
            , int        nBias
            , int        nInterval  // seconds
            , boolean      blHoldIerr )
    {
        pPID.pPidPars.rPgain        =   rPGain;
        pPID.pPidPars.rIgain        =   rIGain;
        pPID.pPidPars.rDgain        =   rDGain;
        pPID.pPidPars.rBias         =   nBias;
        pPID.pPidPars.bPeriod		=   nInterval;
        pPID.pPidPars.fHoldIerr     =   blHoldIerr;
    }

    /**
     * Positive Edge detector.
     * <b><br>Modifies <var>pblLastState</var></b>, storing the current trigger state in it.
     *
     * @param  bCrntState the current state of the "trigger".
     * @return true When <var>bCrntState</var> is a positive edge of the Trigger.
     */
    boolean PositiveEdgeDetected(MutableBoolean pblLastState, boolean bCrntState)
    {
        // Repeating the same state is never an edge. A change is stored, and only a change to true
        // reports an edge.
        if ( pblLastState.value == bCrntState )
            return( false);

        pblLastState.value = bCrntState;

        if ( !bCrntState )
            return( false);

        return( true);
    }

}
