package com.callazo.green.gcp.executor;

import com.callazo.green.gcp.ControlProgramDescriptor;
import com.callazo.green.gcp.MicroblockDescriptor;
import com.callazo.green.gcp.MicroblockDescriptorImpl;
import com.callazo.green.gcp.MicroblockRegistry;
import com.callazo.green.gcp.NibDescriptorImpl;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs small control programs through ControlProgramImpl: outside-air and comm-status blocks feed
 * arithmetic, logic, timing and PID blocks.
 */
public class MicroblockRulesTest
{
    /**
     * A fixed clock and outside-air readings for the system-variable blocks. Tests change these
     * between executes, and time moves only when a test adds to it.
     */
    private static class Environment implements ControlProgramExecutionEnvironment
    {
        Calendar time = new GregorianCalendar(2024, Calendar.MARCH, 1, 8, 0, 0);
        float oaTemperature = 10f;
        float oaHumidity = 4f;

        public boolean isSimulation() { return true; }
        public Calendar getTime() { return time; }
        public float getOATemperature() { return oaTemperature; }
        public float getOAHumidity() { return oaHumidity; }
        public float getOAEnthalpy() { return 0f; }
    }

    /** A block of a registry type; inputs are ospace offsets, outputs the number of output wires. */
    private static MicroblockDescriptorImpl block(String name, String type, int xdata, int[] inputs, int outputs, boolean digitalOut) throws Exception
    {
        MicroblockDescriptorImpl block = new MicroblockDescriptorImpl();
        block.referenceName = name;
        block.typeName = type;
        block.execName = MicroblockRegistry.getExecName(type);
        // Only the low byte of the Microblock code is kept.
        block.xdata = new byte[] {(byte) xdata};
        block.inputIndexes = new short[inputs.length];
        for (int i = 0; i < inputs.length; i++)
            block.inputIndexes[i] = (short) inputs[i];
        // Outputs are numbered from 1, which is the number used in eval paths such as
        // "diff/output1".
        for (int i = 1; i <= outputs; i++)
            block.nibDescriptors.add(new NibDescriptorImpl(true, digitalOut, i, i, "out" + i));
        return block;
    }

    /**
     * Blocks run in array order. Each block here has one output, so its ospace offset equals its
     * position: in the first test oat is 0, zero 1, diff 2 and quot 3.
     */
    private static ControlProgramImpl program(final MicroblockDescriptorImpl[] blocks) throws Exception
    {
        return new ControlProgramImpl(new ControlProgramDescriptor() {
            public MicroblockDescriptor[] getBlocksInExecutionOrder() { return blocks; }
            public String getControlProgramTypeName() { return "test"; }
        });
    }

    @Test
    public void arithmeticSubtractsLeftToRightAndZeroDivisorGivesZero() throws Exception
    {
        // Inputs {0, 1} are the temperature and humidity outputs, so diff is 10 - 4 and quot is 10
        // / 4.
        ControlProgramImpl cp = program(new MicroblockDescriptorImpl[] {
            block("oat", "m$sysvar$oatemp", Microblock.SYS_OATEMP, new int[0], 1, false),
            block("zero", "m$sysvar$oahumidity", Microblock.SYS_OAHUM, new int[0], 1, false),
            block("diff", "m$sub", Microblock.MATH_SUB, new int[] {0, 1}, 1, false),
            block("quot", "m$div", Microblock.MATH_DIV, new int[] {0, 1}, 1, false)});
        Environment env = new Environment();
        env.oaHumidity = 4f;
        cp.execute(env);
        assertEquals("6.0", cp.eval("diff/output1"));
        assertEquals("2.5", cp.eval("quot/output1"));

        // A zero divisor yields 0.0, not infinity or NaN.
        env.oaHumidity = 0f;
        cp.execute(env);
        assertEquals("0.0", cp.eval("quot/output1"));
    }

    @Test
    public void logicAndIsTrueOnlyWhenBothInputsAre() throws Exception
    {
        ControlProgramImpl cp = program(new MicroblockDescriptorImpl[] {
            block("read", "m$syssta$readcommlost", Microblock.SYS_READ_COMMLOST, new int[0], 1, true),
            block("write", "m$syssta$writecommlost", Microblock.SYS_WRITE_COMMLOST, new int[0], 1, true),
            block("both", "m$and", Microblock.MATH_AND, new int[] {0, 1}, 1, true),
            block("either", "m$xor", Microblock.MATH_XOR, new int[] {0, 1}, 1, true)});
        Environment env = new Environment();
        // With only read comm lost, AND is false and XOR is true.
        cp.setReadCommIsLost(true);
        cp.execute(env);
        assertEquals(Boolean.FALSE, cp.getOSpaceValue(2));
        assertEquals(Boolean.TRUE, cp.getOSpaceValue(3));

        // With both lost, AND turns true and XOR false.
        cp.setWriteCommIsLost(true);
        cp.execute(env);
        assertEquals(Boolean.TRUE, cp.getOSpaceValue(2));
        assertEquals(Boolean.FALSE, cp.getOSpaceValue(3));
    }

    @Test
    public void onDelayTurnsOnAfterTheInputStayedOnForTheDelay() throws Exception
    {
        MicroblockDescriptorImpl relay = block("relay", "m$delmak", Microblock.RELAY_DOM, new int[] {0}, 1, true);
        // The delay is 3, counted in seconds of the environment clock.
        relay.defaultExpressions.add("delay");
        relay.defaultValues.add("3");
        ControlProgramImpl cp = program(new MicroblockDescriptorImpl[] {
            block("lost", "m$syssta$readcommlost", Microblock.SYS_READ_COMMLOST, new int[0], 1, true), relay});
        Environment env = new Environment();
        cp.setReadCommIsLost(true);
        boolean[] states = new boolean[5];
        for (int second = 0; second < states.length; second++) {
            cp.execute(env);
            states[second] = ((Boolean) cp.getOSpaceValue(1)).booleanValue();
            // The clock steps one second after each execute, so the runs are at 0 to 4 s. The
            // output turns on at the fourth run, 3 s after the input went on.
            env.time.add(Calendar.SECOND, 1);
        }
        assertArrayEquals(new boolean[] {false, false, false, true, true}, states);

        // Dropping the input turns the output off on the very next run, with no delay.
        cp.setReadCommIsLost(false);
        cp.execute(env);
        assertEquals(Boolean.FALSE, cp.getOSpaceValue(1));
    }

    @Test
    public void pidOutputFollowsErrorWithinItsLimits() throws Exception
    {
        MicroblockDescriptorImpl pid = block("pid", "m$bpd", 0, new int[] {0, 1}, 1, false);
        pid.xdata = new byte[0];
        pid.defaultExpressions.add("proportional_gain");
        pid.defaultValues.add("5");
        // Input 0 is the measured value from oatemp, and input 1 is the setpoint from the humidity
        // block.
        ControlProgramImpl cp = program(new MicroblockDescriptorImpl[] {
            block("oat", "m$sysvar$oatemp", Microblock.SYS_OATEMP, new int[0], 1, false),
            block("sp", "m$sysvar$oahumidity", Microblock.SYS_OAHUM, new int[0], 1, false), pid});
        Environment env = new Environment();
        env.oaTemperature = 10f;
        env.oaHumidity = 14f;
        cp.execute(env);
        assertEquals("20.0", cp.eval("pid/output1"));   // reverse acting: 5 * (14 - 10)

        // The error 40 - 10 = 30 would give 150, which is above the limit.
        env.oaHumidity = 40f;
        cp.execute(env);
        assertEquals("100.0", cp.eval("pid/output1"));  // held at maximum_output
    }

    @Test
    public void microblockWithoutImplementationIsReportedUnsupported() throws Exception
    {
        try {
            // m$sin has no implementation, so building the block or the program must throw this
            // exact message.
            program(new MicroblockDescriptorImpl[] {block("s", "m$sin", 0, new int[0], 1, false)});
            fail();
        } catch (Exception e) {
            assertEquals("MicroblockRegistry: microblock m$sin not supported", e.getMessage());
        }
    }
}
